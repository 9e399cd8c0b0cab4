package com.fendalor.fortirecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.RecorderStandIn;

/** J10, J11, J13, J14: notifications, the filter, settings and push, against the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppTestBase {

	/** An event record on the day days ago, minutes after midnight, read when flags is 1. */
	static String event(String mkey, int days_ago, int minutes, int flags) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -days_ago);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.add(Calendar.MINUTE, minutes);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(c.getTime());
		return "event|" + mkey + "|Yard|" + time + " UTC|Motion " + mkey + "|" + flags + "|1";
	}

	/**
	 * The header the list is expected to show for a day more than a week back, such as day_of(10)
	 * or day_of(8).
	 */
	static String day_of(int days_ago) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -days_ago);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime()) + " UTC";
	}

	/**
	 * The full weekday name in the default locale, which the tests expect as the header for events
	 * 3 and 7 days back.
	 */
	static String weekday(int days_ago) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -days_ago);
		return c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
	}

	/** What each row shows: its camera line, as the adapter draws it. */
	static List<String> shown(ListView lv) {
		// Each row's view is built afresh through the adapter, and its camera text is read; header
		// rows carry their day label there. The footer views are subtracted from the count, so the
		// loop stops before them.
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++)
			shown.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.row_notif_camera)).getText().toString());
		return shown;
	}

	/**
	 * The message text colour of the row at pos, used to tell read rows from unread ones.
	 */
	static int colour(ListView lv, int pos) {
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.row_notif_msg)).getCurrentTextColor();
	}

	/**
	 * A hidden page label reads as "", so one comparison covers both a shown label and none, for
	 * example a single page.
	 */
	static String page(NotificationActivity act) {
		TextView page = (TextView) act.findViewById(R.id.page);
		return page.getVisibility() == View.VISIBLE ? page.getText().toString() : "";
	}

	@Test
	public void one_location_pages_its_notifications_under_date_headers() throws Exception {
		List<String> events = new ArrayList<String>();
		events.add(event("t1", 0, 1, 0));
		events.add(event("t2", 0, 0, 1));
		events.add(event("y1", 1, 5, 0));
		events.add(event("w1", 3, 5, 0));
		// Twenty-six older events come two per day from ten days back: i=0 and i=1 fall on day 10
		// at 00:12 and 00:11, i=2 and i=3 on day 11, and so on. With the four above this makes 30
		// events, which is 25 on page one and 5 on page two, as asserted below.
		for (int i = 0; i < 26; i++)
			events.add(event("o" + i, 10 + i / 2, 12 - i % 2, 0));
		recorder(events.toArray(new String[0]));
		store("nvr", port(), "admin", "admin");
		MainActivity main = logged_in_list().get();
		shadowOf((ListView) main.findViewById(R.id.nvr_listview)).performItemClick(0);
		NVRActionActivity actions = follow(main, NVRActionActivity.class);
		// Item 3 of the action list is the one expected to open notifications, as the follow below
		// requires.
		shadowOf((ListView) actions.findViewById(R.id.action_listview)).performItemClick(3);
		NotificationActivity notifs = follow(actions, NotificationActivity.class);
		ListView lv = (ListView) notifs.findViewById(R.id.notif_listview);
		// Text in the page label means the first page has been answered.
		settle(() -> page(notifs).length() > 0);

		assertEquals("Page 1/2", page(notifs));
		List<String> shown = shown(lv);
		// t1 (00:01) comes before t2 (00:00) because the list is newest first. A header opens each
		// new day, so day 10's header is at index 7, right after w1.
		assertEquals(Arrays.asList("Today", "nvr / Yard", "nvr / Yard", "Yesterday", "nvr / Yard", weekday(3), "nvr / Yard",
				day_of(10)), shown.subList(0, 8));
		// Rows that rows() renders with a "-1:" prefix are counted as headers, so the rest must be
		// page one's 25 events.
		assertEquals(25, shown.size() - (int) rows(lv).stream().filter(r -> r.startsWith("-1:")).count());
		int unread = ctx.getResources().getColor(R.color.notificationNormalText);
		int read = ctx.getResources().getColor(R.color.notificationReadText);
		// Row 1 is t1 with flags 0 and row 2 is t2 with flags 1.
		assertEquals(unread, colour(lv, 1));
		assertEquals(read, colour(lv, 2));

		notifs.findViewById(R.id.bnext_page).performClick();
		settle(() -> page(notifs).equals("Page 2/2"));
		assertEquals(5, rows(lv).stream().filter(r -> !r.startsWith("-1:")).count());

		CustomHScroll swipe = (CustomHScroll) notifs.findViewById(R.id.horiz_scroll);
		int rest = swipe.getScrollX();
		// A drag 200 pixels left of the rest position, ended by ACTION_UP, turns back to page 1,
		// and the scroller snaps back to rest. The matching drag to the right below turns forward.
		swipe.scrollTo(rest - 200, 0);
		swipe.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		settle(() -> page(notifs).equals("Page 1/2"));
		assertEquals(rest, swipe.getScrollX());
		swipe.scrollTo(rest + 200, 0);
		swipe.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		settle(() -> page(notifs).equals("Page 2/2"));
		notifs.findViewById(R.id.bfirst_page).performClick();
		settle(() -> page(notifs).equals("Page 1/2"));

		// Position 4 lies after the Today header, t1, t2 and the Yesterday header. Opening the row
		// must recolour it as read at once, without a refresh.
		shadowOf(lv).performItemClick(4);  // y1, unread
		Intent preview = shadowOf(notifs).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals("y1", preview.getStringExtra("mkey"));
		assertEquals("nvr", preview.getStringExtra("nvr_name"));
		assertEquals(read, colour(lv, 4));

		shadowOf(notifs).clickMenuItem(R.id.do_refresh);
		// Refreshing empties the list at once, before any answer arrives.
		assertEquals(0, rows(lv).size());
		shadowOf(notifs).clickMenuItem(R.id.do_refresh);  // again, before the first answer is in
		// Once both refreshes are answered, the list must match the first page exactly, so the
		// second request has added no duplicate rows.
		settle(() -> rows(lv).size() == shown.size());
		assertEquals(shown, shown(lv));
		assertEquals("Page 1/2", page(notifs));
	}

	@Test
	public void all_locations_merge_newest_first_and_the_filter_leaves_one_out() throws Exception {
		// Each location is stored with the port read right after its own recorder() call.
		recorder(event("a1", 0, 9, 0), event("a2", 2, 9, 0), event("a3", 4, 9, 0));
		String port_a = port();
		recorder(event("b1", 1, 9, 0), event("b2", 3, 9, 0));
		store("A", port_a, "admin", "admin");
		store("B", port(), "admin", "admin");
		ActivityController<MainActivity> main = logged_in_list();
		shadowOf(main.get()).clickMenuItem(R.id.notifications);
		Intent all = shadowOf(main.get()).getNextStartedActivity();
		// The menu's notifications entry asks for every location under the name "-all-".
		assertEquals("-all-", all.getStringExtra("nvr_name"));
		ActivityController<NotificationActivity> notifs = Robolectric.buildActivity(NotificationActivity.class, all).setup();
		ListView lv = (ListView) notifs.get().findViewById(R.id.notif_listview);
		// Five events on five different days give five headers plus five event rows.
		settle(() -> rows(lv).size() == 10);
		List<String> events = new ArrayList<String>();
		for (String row : shown(lv))
			if (row.contains(" / "))
				events.add(row);
		// Newest first across both recorders alternates a1 (today), b1, a2, b2, a3 (four days
		// back).
		assertEquals(Arrays.asList("A / Yard", "B / Yard", "A / Yard", "B / Yard", "A / Yard"), events);

		shadowOf(notifs.get()).clickMenuItem(R.id.menu_filter);
		// The notifications screen is paused while the filter is open and resumed after, and the
		// list is expected to reload on resume with the new choice.
		notifs.pause();
		FilterActivity filter = follow(notifs.get(), FilterActivity.class);
		LinearLayout box = (LinearLayout) filter.findViewById(R.id.show_nvr_box);
		// Child 1 is B's box, and child 0, used below, is A's.
		CheckBox b = (CheckBox) box.getChildAt(1);
		assertEquals("B", b.getText().toString());
		assertEquals(filter.getResources().getColor(R.color.normalTextColour), b.getCurrentTextColor());
		assertTrue(b.isChecked());
		b.performClick();
		notifs.resume();
		// Only A's three events remain, each on its own day: three headers plus three events.
		settle(() -> rows(lv).size() == 6);
		for (String row : shown(lv))
			assertFalse(row, row.startsWith("B"));

		notifs.pause();
		((CheckBox) box.getChildAt(0)).performClick();
		notifs.resume();
		// With both locations unchecked, the list holds a single row rendered as "-2:<no
		// notifications>".
		settle(() -> rows(lv).equals(Arrays.asList("-2:<no notifications>")));
		notifs.pause();
		b.performClick();  // taking one back reloads the emptied list
		notifs.resume();
		// b1 and b2 on two days make four rows, and the first event row sits at position 1 under
		// its header.
		settle(() -> rows(lv).size() == 4);
		assertEquals("B / Yard", shown(lv).get(1));
	}

	@Test
	public void settings_are_saved_at_once_and_honoured_by_the_list() throws Exception {
		recorder();
		store("A", port(), "admin", "admin");
		store("B", port(), "admin", "admin");
		ActivityController<MainActivity> main = logged_in_list();
		shadowOf(main.get()).clickMenuItem(R.id.global_settings);
		main.pause();
		GlobalSettingsActivity settings = follow(main.get(), GlobalSettingsActivity.class);
		// Each change below is made without leaving the settings screen or pressing anything to
		// save.
		settings.findViewById(R.id.radioTCP).performClick();
		CheckBox wifi_only = (CheckBox) settings.findViewById(R.id.video_wifi_only);
		assertTrue(wifi_only.isChecked());
		wifi_only.performClick();
		CheckBox show_b = (CheckBox) ((LinearLayout) settings.findViewById(R.id.show_nvr_box)).getChildAt(1);
		assertEquals("B", show_b.getText().toString());
		assertEquals(settings.getResources().getColor(R.color.normalTextColour), show_b.getCurrentTextColor());
		show_b.performClick();

		// Emptying the in-memory settings and loading them again shows that the clicks were
		// already written to storage.
		FRecApplication.global_settings = new JSONObject();
		JSONObject saved = FRecApplication.load_global_settings(ctx);
		assertEquals(1, saved.getInt("tcp_video"));
		assertEquals(0, saved.getInt("video_wifi_only"));
		// A fresh settings screen must read the same three choices back.
		GlobalSettingsActivity again = start(GlobalSettingsActivity.class, new Intent());
		assertTrue(((RadioButton) again.findViewById(R.id.radioTCP)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.video_wifi_only)).isChecked());
		assertFalse(((CheckBox) ((LinearLayout) again.findViewById(R.id.show_nvr_box)).getChildAt(1)).isChecked());

		main.resume();
		ListView lv = (ListView) main.get().findViewById(R.id.nvr_listview);
		// B was unchecked in settings, so the recorder list drops it on resume.
		assertEquals(Arrays.asList("A"), rows(lv));

		main.pause();
		((CheckBox) ((LinearLayout) again.findViewById(R.id.show_nvr_box)).getChildAt(1)).performClick();
		main.resume();
		// Checking B again makes the resumed list reconnect to B, reported first as "connecting
		// ..." and later as "connected".
		assertEquals("connecting ...", FRecApplication.get_nvr_con_result("B"));
		settle(() -> FRecApplication.get_nvr_con_result("B").equals("connected"));
		assertEquals(Arrays.asList("A", "B"), rows(lv));
	}

	@Test
	public void push_registers_with_each_location_and_opens_the_pushed_event_once() throws Exception {
		RecorderStandIn a = recorder(event("e1", 0, 9, 0));
		String port_a = port();
		RecorderStandIn b = recorder();
		store("A", port_a, "admin", "admin");
		store("B", port(), "admin", "admin");
		// The launch intent carries the extras a push would bring: the flag, the location and the
		// event's mkey.
		Intent push = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())
				.putExtra("from_push_notification", true).putExtra("nvr_name", "A").putExtra("mkey", "e1");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, push).setup();
		// The app is expected to register its token with every stored location, here one token
		// each at A and B.
		settle(() -> a.tokens().size() == 1 && b.tokens().size() == 1);
		String regid = main.get().regid;
		assertTrue(regid.length() > 0);
		assertEquals(Arrays.asList(regid), new ArrayList<String>(a.tokens().values()));
		assertEquals(Arrays.asList(regid), new ArrayList<String>(b.tokens().values()));

		// The pushed event opens its preview straight away.
		Intent preview = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals("A", preview.getStringExtra("nvr_name"));
		assertEquals("e1", preview.getStringExtra("mkey"));
		main.pause().resume();
		settle(() -> true);
		// After a pause and resume, no second preview starts, so the push is handled once.
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	// ---- the rules these jobs rest on

	@Test
	public void pages_already_fetched_come_from_the_cache() throws Exception {
		List<String> events = new ArrayList<String>();
		// Thirty events, one per day from today back 29 days, fill two pages.
		for (int i = 0; i < 30; i++)
			events.add(event("e" + i, i, 9, 0));
		recorder(events.toArray(new String[0]));
		store("nvr", port(), "admin", "admin");
		logged_in_list();
		NotificationActivity notifs = start(NotificationActivity.class, new Intent().putExtra("nvr_name", "nvr"));
		settle(() -> page(notifs).equals("Page 1/2"));
		notifs.get_notifications(2);
		settle(() -> page(notifs).equals("Page 2/2"));
		// After two pages have been fetched, all 30 events are held in job_list.
		assertEquals(30, NotificationActivity.job_list.size());

		recorder.stop();  // what follows needs no recorder
		// With the recorder stopped, page 1 must come from the cache synchronously: nothing is
		// outstanding, and the label and the 25 entries are in place at once.
		notifs.get_notifications(1);
		assertEquals(0, NotificationActivity.outstanding_nvrs);
		assertEquals("Page 1/2", page(notifs));
		assertEquals(25, NotificationActivity.notifs.length());
		// Asking for page 3 of 2 leaves the current page at 1.
		notifs.get_notifications(3);
		assertEquals(1, NotificationActivity.cur_page);
		recorders.clear();
	}

	@Test
	public void day_names_reach_back_a_week_and_the_page_count_rounds_up() throws Exception {
		recorder(event("week", 7, 9, 0), event("older", 8, 9, 0));
		store("nvr", port(), "admin", "admin");
		logged_in_list();
		NotificationActivity notifs = start(NotificationActivity.class, new Intent().putExtra("nvr_name", "nvr"));
		ListView lv = (ListView) notifs.findViewById(R.id.notif_listview);
		settle(() -> rows(lv).size() == 4);
		// An event 7 days back still gets a weekday header, while one 8 days back gets its date.
		// Index 2 is the second header, after the first event row.
		assertEquals(Arrays.asList(weekday(7), day_of(8)), Arrays.asList(shown(lv).get(0), shown(lv).get(2)));
		// Two events fit on one page, so no page label is shown.
		assertEquals("", page(notifs));

		// Each triple is totalCount, subCount and the expected page count. 50 events at 25 a page
		// make exactly 2 pages, while 51 need 3 and 26 need 2, so the count rounds up.
		int[][] counts = { { 50, 25, 2 }, { 51, 25, 3 }, { 26, 25, 2 } };
		for (int[] c : counts) {
			NotificationActivity.totalCount = c[0];
			NotificationActivity.subCount = c[1];
			notifs.show_page();
			assertEquals("Page 1/" + c[2], page(notifs));
			assertEquals(c[2], NotificationActivity.tot_page);
		}
	}
}
