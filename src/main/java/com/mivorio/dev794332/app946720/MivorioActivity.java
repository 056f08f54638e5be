/*
 * Base of the audio screens. onCreate lays out the screen through its no-argument setContentView()
 * and sets up the toolbar (the window's action bar, themed by toolbar_theme), with an Up button
 * when a parent screen is reachable. Once the screen's own onCreate has run, the toolbar's colour
 * is handed to onToolbarSwatchReady, and once the window is shown, onDelayedAdLoad is called.
 */
package com.mivorio.dev794332.app946720;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Tells whether a feature of the app's look is available here: "material" (Material design,
	 * under which a toolbar offers Up navigation) needs Android 5.0 or later.
	 */
	public static class FeatureChecker {
		public boolean isEnabled(Context context, String feature) {
			return "material".equals(feature) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		}
	}

	/** Sets the screen's layout with setContentView(int). */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	/** Whether Up may lead to a parent screen: one of getParentClassNamesArray(). */
	protected abstract boolean isParentReachable();

	/** Class names of the screens Up leads to, the first other than this one. */
	public abstract String[] getParentClassNamesArray();

	// Analytics, detail layouts and window colours are no part of this build: the screens only
	// answer these.
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * The toolbar's colours are known: color is its background and presetColor the colour for
	 * what is drawn on it; -1 in either means none, so the screen takes its theme's.
	 */
	protected abstract void onToolbarSwatchReady(int color, int presetColor);

	/** Called once the window is shown; the screens load their banner here. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportParentActivityIntent() != null);
		} else {
			getSupportActionBar().hide();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
		}
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu(Menu) after it has filled the menu with the inflater:
	 * the menu shows when it has visible items, or always when showWhenEmpty is set.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showWhenEmpty) {
		return super.onCreateOptionsMenu(menu) && (showWhenEmpty || menu.hasVisibleItems());
	}

	@Override
	public Intent getSupportParentActivityIntent() {
		if (isParentReachable()) {
			for (String className : getParentClassNamesArray()) {
				if (!className.equals(getClass().getName())) {
					return new Intent().setClassName(this, className);
				}
			}
		}
		return null;
	}

	/** Up opens the parent screen over this one's back stack and closes this one. */
	@Override
	public boolean onSupportNavigateUp() {
		Intent parent = getSupportParentActivityIntent();
		if (parent == null) {
			return false;
		}
		startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
		return true;
	}
}
