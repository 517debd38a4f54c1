/*
 * Stand-in for the ads library's banner view (ad services are not rebuilt here). It is a plain,
 * empty view that the layout can inflate; loadAd asks no network and shows no ad.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}
