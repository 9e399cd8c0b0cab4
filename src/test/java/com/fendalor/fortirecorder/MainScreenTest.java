/*
 * Checks the first screen when no recorder is stored: its menu shows adding and hides importing,
 * its list holds only the no-recorders message, and clicking that row starts the add screen with
 * type "new".
 */
package com.fendalor.fortirecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** J1: the first screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {
	@Test
	public void empty_list_shows_its_row_which_opens_the_add_screen() throws Exception {
		MainActivity main = launch();
		settle(() -> true);

		// RoboMenu gives onCreateOptionsMenu a menu to inflate into, so item visibility can be
		// read without an action bar.
		Menu menu = new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(menu));
		assertTrue(menu.findItem(R.id.add_nvr).isVisible());
		assertFalse(menu.findItem(R.id.import_settings).isVisible());
		ListView lv = (ListView) main.findViewById(R.id.nvr_listview);
		assertEquals(Arrays.asList(main.getString(R.string.no_nvrs_defined)), rows(lv));

		// Row 0 is the message row itself, since the list has nothing else.
		shadowOf(lv).performItemClick(0);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(NewNVRActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("new", next.getStringExtra("type"));
	}
}
