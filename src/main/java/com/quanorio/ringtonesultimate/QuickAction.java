package com.quanorio.ringtonesultimate;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup at an anchor view that lists action items, each with its icon and title. A tap on an
 * item reports its position and id to the listener and dismisses the popup.
 */
public class QuickAction
{
	public interface OnActionItemClickListener
	{
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener
	{
		void onDismiss();
	}

	// Animation styles 1 to 4, taken from the framework's own animations
	private static final int[] ANIMATIONS = { android.R.style.Animation_Translucent, android.R.style.Animation_InputMethod,
			android.R.style.Animation_Dialog, android.R.style.Animation_Toast };

	private final Context context;
	private final PopupWindow window;
	private final LinearLayout track;
	private final List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener itemClickListener;
	private OnDismissListener dismissListener;

	public QuickAction(Context context)
	{
		this.context = context;
		track = new LinearLayout(context);
		track.setOrientation(LinearLayout.VERTICAL);
		window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup dismiss it
		window.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				if (dismissListener != null) dismissListener.onDismiss();
			}
		});
	}

	public void addActionItem(final ActionItem action)
	{
		final int pos = actionItems.size();
		actionItems.add(action);
		TextView row = new TextView(context);
		row.setText(action.title);
		row.setTextColor(Color.WHITE);
		row.setCompoundDrawablesWithIntrinsicBounds(action.icon, null, null, null);
		row.setCompoundDrawablePadding(16);
		row.setPadding(16, 8, 16, 8);
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (itemClickListener != null) itemClickListener.onItemClick(QuickAction.this, pos, action.actionId);
				window.dismiss();
			}
		});
		track.addView(row);
	}

	public ActionItem getActionItem(int pos)
	{
		return actionItems.get(pos);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener)
	{
		itemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener)
	{
		dismissListener = listener;
	}

	public void show(View anchor)
	{
		window.showAsDropDown(anchor);
	}

	// Takes effect the next time the popup is shown; any other number keeps the default animation
	public void setAnimStyle(int animStyle)
	{
		window.setAnimationStyle(animStyle >= 1 && animStyle <= ANIMATIONS.length ? ANIMATIONS[animStyle - 1] : -1);
	}
}
