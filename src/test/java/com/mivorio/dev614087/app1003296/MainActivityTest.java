/*
 * Checks the launcher activity. Once started it shows its title, a nine-entry page list ending in
 * "Website" and the expected screen text. Opening a page whose class is not in the build shows a
 * toast instead.
 */
package com.mivorio.dev614087.app1003296;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startListsTheNinePages() {
		final MainActivity main = App.start().get();
		assertEquals("Mivorio", main.getActionBar().getTitle());
		final ListView list = (ListView) main.findViewById(R.id.page_list);
		// Nine entries, so index 8 is the last.
		assertEquals(9, list.getAdapter().getCount());
		assertEquals("Website", list.getAdapter().getItem(8));
		assertTrue(App.screen(main).contains("Morning Radio"));
	}

	@Test
	public void aPageNotInTheBuildShowsAMessage() {
		// `setup()` takes the subclass through its start-up lifecycle before the page is opened.
		final MainActivity main = Robolectric.buildActivity(ListsAMissingPage.class).setup().get();
		main.openPage(0);
		assertEquals(main.getString(R.string.page_not_available), ShadowToast.getTextOfLatestToast());
	}

	/** The launcher with a list naming a page whose class is not in the build. */
	public static class ListsAMissingPage extends MainActivity {
		@Override
		public String[] getParentClassNamesArray() {
			// No class by this name exists in the build, so `openPage(0)` ends in the
			// page-not-available toast.
			return new String[] {"Audio000000"};
		}
	}
}
