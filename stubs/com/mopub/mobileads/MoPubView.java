// Stand-in for the MoPub ad SDK's banner view. The ad service is not rebuilt here: this View shows
// nothing and loads no ad; it only lets the layout inflate and QuoteDetail's calls run.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MoPubView extends View
{
	public MoPubView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void loadAd()
	{
	}

	public void destroy()
	{
	}
}
