/*
 * Colours from themes. The screens tint their controls with the colours of the toolbar's theme
 * (the toolbar_theme attribute): its text colour for what is on, and a dimmer one for what is off.
 */
package com.mivorio.dev794332.app946720;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource an attribute of the context's theme names, or 0 when it names none. */
	public static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context's theme with the given theme (an overlay such as the toolbar's) applied on top. */
	public static Resources.Theme getThemeResource(Context context, int themeRes) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeRes, true);
		return theme;
	}

	/** The theme's primary text colour. */
	public static int getBaseColor(Resources.Theme theme) {
		return getColor(theme, android.R.attr.textColorPrimary);
	}

	/** The colour halfway between the given one and the theme's background. */
	public static int getDarkColor(Resources.Theme theme, int color) {
		int background = getColor(theme, android.R.attr.colorBackground);
		return Color.argb(Color.alpha(color),
				(Color.red(color) + Color.red(background)) / 2,
				(Color.green(color) + Color.green(background)) / 2,
				(Color.blue(color) + Color.blue(background)) / 2);
	}

	/** A colour attribute of the context's theme, such as colorPrimary. */
	public static int getAttrColor(Context context, int attr) {
		return getColor(context.getTheme(), attr);
	}

	private static int getColor(Resources.Theme theme, int attr) {
		TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, Color.BLACK);
		values.recycle();
		return color;
	}
}
