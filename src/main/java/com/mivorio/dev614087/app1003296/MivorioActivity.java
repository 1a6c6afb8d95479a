/*
 * Template for every page. onCreate calls the subclass's setContentView() hook before looking up
 * R.id.toolbar, so the layout exists by then, and shows the Up arrow when isParentReachable() is
 * true. Up goes to the manifest parent or finishes the page. Retained instances pass through the
 * custom retain pair, and several hooks default to doing nothing for pages that don't need them.
 */
package com.mivorio.dev614087.app1003296;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

/**
 * Base of every page: sets the content view through its hook, installs the title bar and handles Up.
 */
public abstract class MivorioActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to run before findViewById; otherwise the toolbar lookup finds nothing.
		setContentView();
		if (isToolbarEnabled()) {
			final View toolbar = findViewById(R.id.toolbar);
			// Only a framework Toolbar becomes the action bar; a missing or different view leaves
			// the window's default bar, if there is one.
			if (toolbar instanceof Toolbar) {
				setActionBar((Toolbar) toolbar);
			}
			final ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
	}

	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int titleResId) {
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Routes to the three-argument form that subclasses override; its base version returns
		// true, so the menu is shown even when empty.
		return onCreateOptionsMenu(getMenuInflater(), menu, false);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The parent comes from the manifest; navigateUpTo brings it forward, and without one
			// the page simply closes.
			final Intent parent = getParentActivityIntent();
			if (parent != null) {
				navigateUpTo(parent);
			} else {
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	public Object getLastCustomNonConfigurationInstance() {
		return getLastNonConfigurationInstance();
	}

	public static class ThemeHelper {
		public ThemeHelper() {
		}

		/** True when the manifest gives the activity a parent to go up to. */
		public boolean isParentReachable(Activity activity, String dashboardStyle) {
			return activity.getParentActivityIntent() != null;
		}
	}
}
