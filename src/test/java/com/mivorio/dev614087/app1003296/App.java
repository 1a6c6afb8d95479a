package com.mivorio.dev614087.app1003296;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Starts the app as the launcher does, taps a page on its list and reads what the screen shows. */
final class App {
	private App() {
	}

	static ActivityController<MainActivity> start() {
		// setup runs the page through create, start and resume.
		return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
	}

	/** Taps the entry of the page on MainActivity's list; returns the intent of the page it started, or null. */
	static Intent tap(MainActivity main, String page) {
		final ListView list = (ListView) main.findViewById(R.id.page_list);
		// The list position is taken to equal the index in activity_000_classes. It is -1 when the
		// page is not listed.
		final int position = Arrays.asList(main.getResources().getStringArray(R.array.activity_000_classes)).indexOf(page);
		// Only rows laid out as children have a view. A row off screen is clicked with a null
		// view.
		list.performItemClick(list.getChildAt(position), position, position);
		// This is null when the tap started no page.
		return shadowOf(main).getNextStartedActivity();
	}

	/** Opens the page from MainActivity and runs it up to resumed. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> open(String page) throws ClassNotFoundException {
		final Intent intent = tap(start().get(), page);
		// The page is built from the intent MainActivity sent, so it gets the same extras.
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
	}

	/** Long-presses the row of the audio page's list and picks the item of its context menu. */
	static void contextMenu(Activity page, int row, String title) {
		((RecyclerView) page.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
		// The long press must show an AlertDialog listing the menu items.
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		final ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals(title)) {
				shadowOf(dialog).clickOnItem(i);
				// Work posted by the click runs before this returns.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(title + " not in the menu of row " + row);
	}

	/** The visible texts of the screen, one a line, lists included. */
	static String screen(Activity activity) {
		final StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
		if (activity.getActionBar() != null) {
			out.append("title: ").append(activity.getActionBar().getTitle()).append('\n');
		}
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// Hidden views and everything under them are left out.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Every adapter item is printed, not only the rows on screen. The list's children are not
		// walked, so no item is printed twice.
		if (view instanceof ListView) {
			final ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				out.append("  [").append(i).append("] ").append(list.getAdapter().getItem(i)).append('\n');
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
