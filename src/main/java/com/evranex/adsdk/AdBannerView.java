package com.evranex.adsdk;

import android.content.Context;

/**
 * The banner CaseeAdView shows: an AdViewGroup styled with the view's text color, text size and
 * background color.
 */
class AdBannerView extends AdViewGroup {

	AdBannerView(Context context, Ad ad, CaseeAdView view) {
		super(context, ad);
		setTextColor(view.getTextColor());
		setTextFontSize(view.getTextSize());
		setBackgroundColor(view.getBackgroundColor());
	}
}
