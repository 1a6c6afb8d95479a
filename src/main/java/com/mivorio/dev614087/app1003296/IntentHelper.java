package com.mivorio.dev614087.app1003296;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents the web page hands to other apps and to the app's own pages.
 */
final class IntentHelper {
	private IntentHelper() {
	}

	/** Opens the URL in the app that views it; throws ActivityNotFoundException when there is none. */
	static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** The messaging intent for an sms:/smsto: link. */
	static Intent buildIntent(Uri uri, String scheme) {
		return new Intent(Intent.ACTION_SENDTO, uri);
	}

	/** mivorio://PageClass/path: starts that page (with path as its NAVIGATION_PAGE); false when there is no such page. */
	static boolean handleAppLink(Context context, Uri uri) {
		for (String page : context.getResources().getStringArray(R.array.activity_000_classes)) {
			if (page.equalsIgnoreCase(uri.getHost())) {
				final Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + page);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				final String path = uri.getPath();
				if (path != null && path.length() > 1) {
					intent.putExtra("com.mivorio.dev614087.app1003296.NAVIGATION_PAGE", path);
				}
				try {
					context.startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					return false;
				}
			}
		}
		return false;
	}
}
