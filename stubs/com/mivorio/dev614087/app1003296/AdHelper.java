// Stand-in for the ad service: no SDK, no network. It hides the ad area and does nothing else.
package com.mivorio.dev614087.app1003296;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {
	private AdHelper() {
	}

	static void loadContentAd(Activity activity, LinearLayout container) {
		if (container != null) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}

	static void onActivityRestart() {
	}
}
