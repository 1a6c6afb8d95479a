/*
 * Start page built on MivorioActivity. The base onCreate inflates activity_main through the
 * setContentView() hook and sets up the toolbar, then this onCreate fills the list with page
 * titles and loads an ad. A tap turns the position into a class name from activity_000_classes and
 * starts that class by reflection, so the titles and classes arrays must list pages in the same
 * order.
 */
package com.mivorio.dev614087.app1003296;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The app's start: lists the pages and opens the one tapped.
 */
public class MainActivity extends MivorioActivity {

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Main";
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
		// No Up arrow here, since this is the top page.
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);
		final ListView list = (ListView) findViewById(R.id.page_list);
		// Row n shows entry n of activity_000_titles, and openPage maps it to entry n of
		// activity_000_classes.
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.activity_000_titles)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openPage(position);
			}
		});
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	void openPage(int position) {
		// Entries are simple class names relative to the package: an entry Foo becomes the package
		// name plus ".Foo".
		final String className = getPackageName() + "." + getParentClassNamesArray()[position];
		try {
			startActivity(new Intent(this, Class.forName(className)));
		} catch (ClassNotFoundException e) {
			// A name with no matching class shows a toast instead of crashing.
			Toast.makeText(this, getString(R.string.page_not_available), Toast.LENGTH_SHORT).show();
		}
	}
}
