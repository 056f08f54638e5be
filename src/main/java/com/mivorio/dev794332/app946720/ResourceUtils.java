package com.mivorio.dev794332.app946720;

import android.content.Context;

/**
 * The name under the app's launcher icon (its label), which the share text falls back to
 * ("Listening to ..."): pickIconColor picks the string resource, getIconName reads it.
 */
public final class ResourceUtils {

	private ResourceUtils() {
	}

	public static int pickIconColor(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getIconName(Context context, int labelRes) {
		return context.getString(labelRes);
	}
}
