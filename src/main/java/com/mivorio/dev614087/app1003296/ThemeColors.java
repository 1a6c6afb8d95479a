package com.mivorio.dev614087.app1003296;

import android.content.Context;

import java.util.Arrays;

/**
 * The page's key in the app's list of pages (its colour key) and the label that goes with it.
 */
final class ThemeColors {
	private ThemeColors() {
	}

	/** Index of the page's class in activity_000_classes; -1 when it is not listed. */
	static int getAccentColor(Context context) {
		// Pages are matched by simple class name, so the first of two pages with the same simple
		// name wins.
		return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes))
				.indexOf(context.getClass().getSimpleName());
	}

	/** The page title at that key; "" out of range. */
	static String getLabel(Context context, int key) {
		final String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		// This guards the -1 from getAccentColor as well as keys past the end of the titles array.
		return key >= 0 && key < titles.length ? titles[key] : "";
	}
}
