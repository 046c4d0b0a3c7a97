package com.quanorio.ringtonesultimate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/** A context menu shown as a dialog under a title. */
public class IconContextMenu
{
	private final Context context;

	public IconContextMenu(Context context)
	{
		this.context = context;
	}

	public Dialog createMenu(String menuTitle)
	{
		return new AlertDialog.Builder(context).setTitle(menuTitle).create();
	}
}
