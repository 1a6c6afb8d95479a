package com.mivorio.dev614087.app1003296;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host, Robolectric: launches MainActivity and prints its screen; with -Dpage=NAME it taps
 * that page's entry and prints the page that opened. Run: mvn -B -q test -Dtest=AppStart [-Dpage=NAME]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		final MainActivity main = App.start().get();
		System.out.println(App.screen(main));
		// Without -Dpage only MainActivity's screen is printed.
		final String page = System.getProperty("page", "");
		if (!page.isEmpty()) {
			final Intent intent = App.tap(main, page);
			// A tap that starts no page is reported by its latest toast.
			if (intent == null) {
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
				return;
			}
			// This throws when the started class is not an Activity.
			final Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			final Activity shown = Robolectric.buildActivity(cls, intent).setup().get();
			// a page may fill itself in the background (an audio page's playlist): let it settle before printing
			for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
				// The real sleeps let background threads finish, and each idle runs what they
				// posted.
				ShadowLooper.idleMainLooper();
			}
			System.out.println(App.screen(shown));
		}
	}
}
