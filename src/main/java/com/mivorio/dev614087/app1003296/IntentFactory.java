package com.mivorio.dev614087.app1003296;

import android.net.Uri;

/**
 * The URI the web page launches for a link; the link's own URI.
 */
final class IntentFactory {
	private IntentFactory() {
	}

	static Uri prepareUri(Uri uri, int flags) {
		return uri;
	}

	static Uri resolveUri(Uri uri) {
		return uri;
	}
}
