/*
 * Robolectric tests drive the Website758494 activity from outside. Each test opens a fresh page
 * and plays the WebView's part by calling the WebViewClient and download listener read back from
 * the WebView shadow, clicking menu items or sending key events. It then checks what the page did:
 * URLs loaded, activities started, toasts shown and dialogs raised. The helpers open, client and
 * back are shared by all the tests.
 */
package com.mivorio.dev614087.app1003296;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Website758494Test {
	/**
	 * Base of the page's bundled asset folder; tests append "/index.html" or "/about.html" so
	 * expected URLs match loaded ones exactly.
	 */
	private static final String ASSETS = "file:///android_asset/Website758494";

	private static Website758494 open() throws Exception {
		return App.<Website758494>open("Website758494").get();
	}

	private static WebViewClient client(Website758494 page) {
		// Returns the client the page installed on its WebView, so tests can invoke its callbacks
		// directly as the WebView would.
		return shadowOf(page.webView).getWebViewClient();
	}

	@Test
	public void opensWithItsTitleAndStartPage() throws Exception {
		final Website758494 page = open();
		assertTrue(App.screen(page).contains("title: Website"));
		assertEquals(ASSETS + "/index.html", shadowOf(page.webView).getLastLoadedUrl());
		assertTrue(page.webView.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void refreshReloadsAndTheSpinnerRunsWhileLoading() throws Exception {
		final Website758494 page = open();
		// Lets pending main-thread work run before refreshItem is checked for null.
		ShadowLooper.idleMainLooper();
		assertNotNull(page.refreshItem);
		shadowOf(page).clickMenuItem(R.id.refresh);
		assertEquals(1, shadowOf(page.webView).getReloadInvocations());
		// onPageStarted swaps a ProgressBar into the refresh item's action view, and
		// onPageFinished clears it again.
		client(page).onPageStarted(page.webView, ASSETS + "/about.html", null);
		assertTrue(page.refreshItem.getActionView() instanceof ProgressBar);
		client(page).onPageFinished(page.webView, ASSETS + "/about.html");
		assertNull(page.refreshItem.getActionView());
		// With about.html as the last page reported started and finished, this second refresh must
		// leave about.html as the last loaded URL.
		shadowOf(page).clickMenuItem(R.id.refresh);
		assertEquals(ASSETS + "/about.html", shadowOf(page.webView).getLastLoadedUrl());
	}

	private static void back(Website758494 page) {
		// Sends both halves of a key press, as the system does, so the page sees a complete Back
		// press.
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backWalksTheHistoryThenLeaves() throws Exception {
		final Website758494 page = open();
		// While the WebView reports history, Back costs one goBack and keeps the activity; once it
		// reports none, Back finishes the page.
		shadowOf(page.webView).setCanGoBack(true);
		back(page);
		assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
		assertFalse(page.isFinishing());
		shadowOf(page.webView).setCanGoBack(false);
		back(page);
		assertTrue(page.isFinishing());
	}

	@Test
	public void upGoesToMainActivity() throws Exception {
		final Website758494 page = open();
		assertTrue((page.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// Robolectric's host does not act on navigateUpTo; the page hands Up to its manifest parent
		assertTrue(shadowOf(page).clickMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), page.getParentActivityIntent().getComponent().getClassName());
	}

	@Test
	public void appLinksOpenPagesAndSubPages() throws Exception {
		final Website758494 page = open();
		// A mivorio link with a bare name starts the activity named package plus "." plus that
		// name, and the client reports the URL as handled.
		assertTrue(client(page).shouldOverrideUrlLoading(page.webView, "mivorio://Audio562305"));
		assertEquals(page.getPackageName() + ".Audio562305", shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		client(page).shouldOverrideUrlLoading(page.webView, "mivorio://Nowhere");
		// An unknown name produces the failed_to_open_url toast with the full URL filled in.
		assertEquals(page.getString(R.string.failed_to_open_url, "mivorio://Nowhere"), ShadowToast.getTextOfLatestToast());
		client(page).shouldOverrideUrlLoading(page.webView, "mivorio://Website758494/about.html");
		Intent sub = shadowOf(page).getNextStartedActivity();
		// Builds a second page from the started intent to see which sub-page it loads.
		assertEquals(ASSETS + "/about.html", shadowOf(Robolectric.buildActivity(Website758494.class, sub).setup().get().webView).getLastLoadedUrl());
		client(page).shouldOverrideUrlLoading(page.webView, "mivorio://Website758494/../secret.html");
		sub = shadowOf(page).getNextStartedActivity();
		// A path that climbs out of the folder with "../" ends on index.html instead.
		assertEquals(ASSETS + "/index.html", shadowOf(Robolectric.buildActivity(Website758494.class, sub).setup().get().webView).getLastLoadedUrl());
		// Plain asset URLs return false, so the WebView loads them itself.
		assertFalse(client(page).shouldOverrideUrlLoading(page.webView, ASSETS + "/about.html"));
	}

	@Test
	public void mailPhoneSmsAndStoreLinksGoToTheirApps() throws Exception {
		final Website758494 page = open();
		final WebViewClient client = client(page);
		// Columns are the clicked link, the expected intent action and the expected intent data;
		// "#" in the tel link arrives encoded as %23.
		final String[][] links = {
				{"mailto:hello@example.com", Intent.ACTION_VIEW, "mailto:hello@example.com"},
				{"tel:*123#", Intent.ACTION_DIAL, "tel:*123%23"},
				{"sms:5550100", Intent.ACTION_SENDTO, "sms:5550100"},
				{"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"}};
		for (String[] link : links) {
			assertTrue(client.shouldOverrideUrlLoading(page.webView, link[0]));
			final Intent started = shadowOf(page).getNextStartedActivity();
			assertEquals(link[1], started.getAction());
			assertEquals(link[2], started.getData().toString());
		}
		// Makes starting an activity fail when nothing resolves the intent, so each scheme's own
		// failure toast can be checked.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		final Object[][] failures = {
				{"mailto:hello@example.com", R.string.no_email_clients_configured},
				{"tel:5550100", R.string.dialer_not_available},
				{"sms:5550100", R.string.no_app_found_to_open_url},
				{"market://details?id=x", R.string.no_app_found_to_open_market_link}};
		for (Object[] failure : failures) {
			client.shouldOverrideUrlLoading(page.webView, (String) failure[0]);
			assertEquals(page.getString((Integer) failure[1]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aDownloadStartsAViewer() throws Exception {
		final Website758494 page = open();
		// Arguments are URL, user agent, content disposition, MIME type and length; only the URL
		// and MIME type are expected on the viewer intent.
		shadowOf(page.webView).getDownloadListener().onDownloadStart("http://127.0.0.1/a.pdf", "ua", "", "application/pdf", 10);
		final Intent started = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://127.0.0.1/a.pdf", started.getDataString());
		assertEquals("application/pdf", started.getType());
	}

	@Test
	public void theOfflineDialogsRetryReloads() throws Exception {
		final Website758494 page = open();
		final WebView webView = page.webView;
		client(page).onPageStarted(webView, ASSETS + "/about.html", null);
		// A host lookup error for the started page blanks the WebView to about:blank and shows an
		// AlertDialog.
		client(page).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", ASSETS + "/about.html");
		assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The retry's effect is checked after the looper runs, when the failed about.html is
		// loaded again.
		ShadowLooper.idleMainLooper();
		assertEquals(ASSETS + "/about.html", shadowOf(webView).getLastLoadedUrl());
	}
}
