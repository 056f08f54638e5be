package com.mivorio.dev794332.app946720;

import android.content.Context;

/**
 * Screen measures for grids: on a large screen (smallest width of 600dp or more) the column count
 * adapts so that each column stays about as wide as on the reference phone screen (360dp wide).
 */
public final class ScreenUtils {

	private static final int LARGE_SCREEN_MIN_WIDTH_DP = 600;
	private static final int REFERENCE_WIDTH_DP = 360;

	private ScreenUtils() {
	}

	public static boolean useAdaptiveColumns(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= LARGE_SCREEN_MIN_WIDTH_DP;
	}

	public static int getReferenceWidth(Context context) {
		return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
	}
}
