// Stand-in for the Google Mobile Ads banner view, not the real SDK: the ad service is not rebuilt here.
// It shows the banner's place as a plain band and loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFB0BEC5);
	}

	public void loadAd(AdRequest adRequest) {
	}
}
