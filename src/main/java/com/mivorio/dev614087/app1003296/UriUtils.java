package com.mivorio.dev614087.app1003296;

import android.net.Uri;

/**
 * What the web page needs to know about a link's URI.
 */
final class UriUtils {
	private static final String ASSET_PREFIX = "file:///android_asset/";

	private UriUtils() {
	}

	/** A link in the app's own scheme. */
	static boolean isAppLink(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}

	/** The URI as the user reads it. */
	static String getDisplayText(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** The tel: URI with '#' encoded, so the dialer gets the whole number. */
	static Uri getTelTarget(Uri uri) {
		return Uri.parse(uri.toString().replace("#", "%23"));
	}

	/** A page of the app's own bundled content. */
	static boolean isWebUri(Uri uri) {
		return uri.toString().startsWith(ASSET_PREFIX);
	}

	/** The text without the bundled-content prefix. */
	static String shortenText(String text) {
		return text.startsWith(ASSET_PREFIX) ? text.substring(ASSET_PREFIX.length()) : text;
	}
}
