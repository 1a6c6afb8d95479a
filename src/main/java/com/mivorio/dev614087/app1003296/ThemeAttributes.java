package com.mivorio.dev614087.app1003296;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: the toolbar theme's colours tint the music controls.
 */
final class ThemeAttributes {
	private ThemeAttributes() {
	}

	/** The resource id the theme attribute points to; 0 when unset. */
	static int getResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// References are followed. This returns 0 when the theme does not define the attribute.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * Attributes read through the wrapper resolve against this style first, such as a toolbar
	 * theme.
	 */
	static Context getThemedContext(Context context, int styleResId) {
		return new ContextThemeWrapper(context, styleResId);
	}

	/** Primary text colour of the themed context (active tint). */
	static int getPrimaryTextColor(Context themed) {
		// The result is 0 (transparent) when the theme has no primary text colour.
		return color(themed, android.R.attr.textColorPrimary, 0);
	}

	/** Secondary text colour of the themed context (inactive tint), or the fallback. */
	static int getSecondaryTextColor(Context themed, int fallback) {
		return color(themed, android.R.attr.textColorSecondary, fallback);
	}

	/** The colour value of the theme attribute. */
	static int resolveColor(Context context, int attr) {
		return color(context, attr, 0);
	}

	private static int color(Context context, int attr, int fallback) {
		// A one-attribute array, so index 0 below is this attribute.
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		try {
			return a.getColor(0, fallback);
		} finally {
			// TypedArrays are pooled and must be recycled, even when getColor throws.
			a.recycle();
		}
	}
}
