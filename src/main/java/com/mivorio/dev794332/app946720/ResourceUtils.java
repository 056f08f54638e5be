package com.mivorio.dev794332.app946720;

import android.content.Context;

/**
 * The name under the app's launcher icon (its label), which the share text falls back to
 * ("Listening to ..."): getAppLabelRes picks the string resource, getAppLabel reads it.
 */
public final class ResourceUtils {

	private ResourceUtils() {
	}

	public static int getAppLabelRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppLabel(Context context, int labelRes) {
		return context.getString(labelRes);
	}
}
