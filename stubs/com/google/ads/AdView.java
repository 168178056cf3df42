// Stand-in for the ad SDK's AdView (an ad service, not rebuilt here): contacts nothing and,
// once loadAd is called, shows a plain placeholder banner naming its ad unit id.
package com.google.ads;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdView extends LinearLayout
{
	private final String adUnitId;

	public AdView (Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
		this.adUnitId = adUnitId;
	}

	public void loadAd (AdRequest request)
	{
		removeAllViews();
		TextView banner = new TextView(getContext());
		banner.setText("Ad: " + adUnitId);
		banner.setBackgroundColor(0xFFFFF2B3);
		banner.setTextColor(0xFF333333);
		banner.setPadding(40, 30, 40, 30);
		addView(banner);
	}

	/**
	 * Empty, unlike the SDK's, which frees the ad.
	 */
	public void destroy ()
	{
	}
}
