/*
 * Hosts a WebView screen. onCreate configures JavaScript, storage, zoom, cookies and downloads,
 * then loads an asset page named by an intent extra, else saved state, else a default URL.
 * PageViewClient routes each navigation: app links and schemes such as tel, mailto, geo, market
 * and sms go to other apps through intents, while web links stay in the view. Load errors for the
 * shown page blank the view and offer a retry dialog. PageChromeClient gates geolocation behind
 * runtime location permissions, parking the WebView callback in fields until
 * onRequestPermissionsResult answers it. Lifecycle methods pause and resume the WebView and cookie
 * sync and drive the refresh spinner in the menu.
 */
package com.mivorio.dev614087.app1003296;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website758494 extends MivorioActivity {
	/**
	 * -1 means the accent color has not been read yet; onCreate fills it once.
	 */
	int themeId = -1;
	private int pendingCode = -1;
	private static ThemeHelper themeHelper = new ThemeHelper();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website758494_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	WebView webView;
	MenuItem refreshItem;
	/**
	 * When true, non-web links that match none of the earlier scheme branches are handed to other
	 * apps, and sms links take this route too.
	 */
	private boolean externalLinksMode = false;
	private boolean loading = false;
	/**
	 * Gates both the WebView setting in onCreate and the prompt in PageChromeClient; while false
	 * every geolocation prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all five zoom-related settings together in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Calls a no-argument WebView method by name; failures are ignored.
	 */
	private void invokeWebViewMethod(final String actionName) {
		// Skipped once the view has been destroyed by onDestroy or a render-process crash.
		if (webView != null) {
			try {
				final Method m = WebView.class.getMethod(actionName);
				m.invoke(webView);
			} catch (final NoSuchMethodException ignored) {
			} catch (final IllegalAccessException ignored) {
			} catch (final InvocationTargetException ignored) {
			}
		}
	}

	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			// Replaces the refresh icon with an indeterminate progress view; onPageFinished
			// removes it again.
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (themeId == -1) {
			themeId = ThemeColors.getAccentColor(this);
		}

		setToolbarTitle(R.string.Website758494_activity_title);

		// Must run before onPause, onResume and onPageFinished, which call
		// CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);
		webView = (WebView) this.findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Database path is built from the package name, under the app's private data folder.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content compatibility mode and third-party cookies need Lollipop or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom still works when zoomEnabled is true; only the on-screen zoom buttons are
		// hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);


		// Downloads are passed to any app that views the URL with its MIME type; if none exists,
		// IntentHelper.openUrl is tried with the URL alone.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
			                            String contentDisposition, String mimetype,
			                            long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";
		final Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev614087.app1003296.NAVIGATION_PAGE");
		}

		if (navigationPage != null && !navigationPage.equals("") && isAssetPageUrl("file:///android_asset/Website758494" + navigationPage)) {
			webView.loadUrl("file:///android_asset/Website758494" + navigationPage);
		} else if (savedInstanceState != null) {
			// Saved state is restored only when no valid asset page was requested.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website758494_webview_content));
		}

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);
	}

	/**
	 * Rejects a URL that contains a backslash anywhere, or a decoded path segment that is ".." or
	 * holds a slash or backslash. For example, ".../Website758494/../x.html" has the segment ".."
	 * and is refused, and an encoded %2F decodes into a segment containing '/' and is refused.
	 */
	private static boolean isAssetPageUrl(String url) {
		if (url.indexOf('\\') >= 0) {
			return false;
		}
		for (String segment : Uri.parse(url).getPathSegments()) {
			if ("..".equals(segment) || segment.indexOf('\\') >= 0 || segment.indexOf('/') >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * URL of the last page that started, other than about:blank; used to match load errors and by
	 * Retry and the refresh menu.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; error dialogs are shown only in this window.
	 */
	private boolean resumed;

	final class PageViewClient extends WebViewClient {
		/**
		 * Most recent URL this client routed, whether it was kept in the view or handed to another
		 * app; the about:blank branch replays it.
		 */
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		private void handleLoadError(final WebView view, final String failingUrl) {
			// Only a failure of the page being shown counts; a failing subresource whose URL
			// differs from currentUrl is ignored.
			if ((currentUrl != null) && (currentUrl.equals(failingUrl))) {
				// onPageStarted skips about:blank, so currentUrl keeps the failed URL for Retry.
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(Website758494.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		private boolean launchExternalIntent(Uri uri, String scheme) {
			// Recorded before the launch, so lastUrl is set even if no app handles the intent.
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.buildIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Decides how a URL is opened: inside the web view or by another app.
		 *
		 * @param uri the URI to open
		 * @return true if the URL was handled here, false to let the web view load it
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String uriAsString = uri.toString();
			// App links are always consumed, even when opening them fails.
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.handleAppLink(Website758494.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				final Uri target = IntentFactory.prepareUri(UriUtils.getTelTarget(uri), 5432);
				// ACTION_DIAL opens the dialer with the number instead of placing a call.
				launchActivityForUrl(Intent.ACTION_DIAL, target, R.string.dialer_not_available);
				return true;
			} else if (!externalLinksMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				final Uri target = IntentFactory.prepareUri(uri, 5432);
				launchExternalIntent(target, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				final Uri target = IntentFactory.prepareUri(uri, 5418);
				launchActivityForUrl(Intent.ACTION_VIEW, target, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				final Uri target = IntentFactory.prepareUri(uri, 5418);
				launchActivityForUrl(Intent.ACTION_VIEW, target, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				final Uri target = IntentFactory.prepareUri(uri, 5432);
				launchActivityForUrl(Intent.ACTION_VIEW, target, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				final Uri target = IntentFactory.prepareUri(uri, 5383);
				launchActivityForUrl(Intent.ACTION_VIEW, target, R.string.no_app_found_to_open_url);
				return true;
			} else if (externalLinksMode) {
				Uri resolvedUri = null;
				String uriAsStringToUse = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = uriAsString;
						return false;
					}

					resolvedUri = IntentFactory.resolveUri(uri);
					uriAsStringToUse = resolvedUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), uriAsStringToUse);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = uriAsStringToUse;
					return true;
				} catch (Exception ignored) {
				}

				// Opening failed: tell the user which URL could not be opened
				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenText(UriUtils.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
					uriAsStringToUse = uriAsString;
				} else if (resolvedUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(resolvedUri)), Toast.LENGTH_SHORT).show();
					lastUrl = uriAsStringToUse;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
					uriAsStringToUse = uriAsString;
				}
				lastUrl = uriAsStringToUse;
				return true;
			} else {
				// The webkit asset URL passes straight through and does not touch lastUrl.
				if ("file:///android_asset/webkit/".equals(uriAsString)) {
					return false;
				}
				// about:blank is never loaded here; lastUrl is replayed instead. If lastUrl is
				// "tel:123", it is routed through this method again and reaches the dialer; if it
				// is an https URL, it is loaded in the view.
				if ("about:blank".equalsIgnoreCase(uriAsString)) {
					final Uri lastUri = Uri.parse(lastUrl);
					final boolean shouldHandleUrl;
					if (lastUri != null) {
						final String lastUrlScheme = lastUri.getScheme();
						// These schemes are re-routed through handleUrlOverride; any other scheme
						// is loaded in the view.
						shouldHandleUrl = "mivorio".equals(lastUrlScheme)
								|| "tel".equals(lastUrlScheme)
								|| "mailto".equals(lastUrlScheme)
								|| "geo".equals(lastUrlScheme)
								|| "market".equals(lastUrlScheme)
								|| "vnd.youtube".equals(lastUrlScheme)
								|| "sms".equals(lastUrlScheme)
								|| "smsto".equals(lastUrlScheme);
					} else {
						shouldHandleUrl = false;
					}
					if (shouldHandleUrl) {
						handleUrlOverride(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				}
				lastUrl = uriAsString;
				return false;
			}
		}

		private boolean launchActivityForUrl(String action, Uri uri, int notFoundToastMessage) {
			// Recorded first so an about:blank replay retries the same target; the toast is shown
			// only for a non-zero message id.
			lastUrl = uri.toString();
			try {
				Intent launch = new Intent(action, uri);
				startActivity(launch);
				return true;
			} catch (Exception e) {
				if (notFoundToastMessage != 0) {
					Toast.makeText(getApplicationContext(), notFoundToastMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// This overload also reports failed subresources; handleLoadError filters them out by
			// comparing with currentUrl.
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The crashed view is destroyed and the field nulled so lifecycle, menu and back-key
			// code skip it; returning true tells WebView the crash was handled, so the app process
			// is not killed.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlOverride(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// A null or empty URL is swallowed and never loaded.
			if ((urlString == null) || (urlString.equals(""))) {
				lastUrl = urlString;
				return true;
			}

			return handleUrlOverride(view, Uri.parse(urlString));
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so the error blank does not overwrite the failed URL.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The loading flag lets onCreateOptionsMenu restore the spinner when the menu is built
			// in the middle of a load.
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, (View) null);
			}
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Clears the back/forward history once the blank error page has loaded.
				view.clearHistory();
			}
		}
	}

	/**
	 * Both permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Pending prompt, stored while a permission request or rationale dialog is outstanding and
	 * cleared once it is answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	final class PageChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			if (ContextCompat.checkSelfPermission(Website758494.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Website758494.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// The last argument, false, means the grant is not retained, so the page is asked
				// again on later prompts.
				callback.invoke(origin, true, false);
			} else {
				// Stored before asking because the answer arrives in a different callback.
				geoCallback = callback;
				geoOrigin = origin;
				// Determine whether to show the Permission Rationale
				if (ActivityCompat.shouldShowRequestPermissionRationale(Website758494.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Website758494.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					String requestMessage = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Positive opens the system request; negative, like cancelling the
							// dialog, denies at once.
							switch (i) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website758494.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
							}
						}
					};
					DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							geoCallback.invoke(geoOrigin, false, false);
						}
					};
					new AlertDialog.Builder(Website758494.this)
							.setMessage(requestMessage)
							.setPositiveButton(android.R.string.ok, onClickListener)
							.setNegativeButton(android.R.string.cancel, onClickListener)
							.setOnCancelListener(onCancelListener)
							.create()
							.show();

				} else {
					// No rationale is needed, so the system request is shown directly.
					ActivityCompat.requestPermissions(Website758494.this, locationPermissions, 1);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);

		this.refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshAnimation();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and leaves the screen only when there is nothing to
		// go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.refresh) {
			if (webView != null) {
				// currentUrl is loaded instead of calling reload, so an error blank returns to the
				// failed page; reload is used only before any page has started.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pauses the WebView through reflection, stops cookie syncing and clears resumed so no
		// error dialog appears while paused.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean granted = true;
		// Granted only if every result is granted, so [GRANTED, DENIED] gives false; an empty
		// result array (an interrupted request) also counts as denied.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else {
				granted = false;
			}
			geoCallback.invoke(geoOrigin, granted, false);
			// Cleared so that a later result with code 1 goes to the superclass instead of
			// answering a stale prompt.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Order mirrors onPause: the WebView resumes and cookie syncing restarts before error
		// dialogs are allowed again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Written into the same bundle that onCreate restores from when no asset page is
			// requested.
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
}
