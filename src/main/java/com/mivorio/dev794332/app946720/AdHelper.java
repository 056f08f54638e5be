package com.mivorio.dev794332.app946720;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad banner: there is no ad network to ask, so the banner area stays empty.
 */
public final class AdHelper {

	private AdHelper() {
	}

	public static void loadAd(Activity activity, LinearLayout bannerArea) {
	}

	public static void refresh() {
	}
}
