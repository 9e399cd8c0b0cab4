/*
 * Walks through adding, listing, editing, deleting and inspecting locations on the real screens,
 * with logins sent to a local recorder server. It then checks the storage, login and refresh rules
 * beneath them. Tests store locations directly or through the add form, open the list, wait with
 * settle until logins answer, and follow the intents each screen starts. Row texts and colours are
 * read from freshly built adapter views, so they show what the list would draw at that moment.
 */
package com.fendalor.fortirecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J2-J7, J15, J16: the locations, against the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest extends AppTestBase {

	/**
	 * Builds a fresh row view for pos and reads its address line, which also carries any login
	 * failure.
	 */
	static String address_of(ListView lv, int pos) {
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.row_nvr_address)).getText().toString();
	}

	static int name_colour(ListView lv, int pos) {
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.row_nvr_name)).getCurrentTextColor();
	}

	int up_colour() {
		return ctx.getResources().getColor(R.color.notificationNormalText);
	}

	/**
	 * Types all five fields and presses save, which runs the checks and the write on the test
	 * thread before returning.
	 */
	static void fill(NewNVRActivity add, String name, String address, String port, String user, String password) {
		((EditText) add.findViewById(R.id.nvr_name)).setText(name);
		((EditText) add.findViewById(R.id.nvr_address)).setText(address);
		((EditText) add.findViewById(R.id.nvr_port)).setText(port);
		((EditText) add.findViewById(R.id.nvr_username)).setText(user);
		((EditText) add.findViewById(R.id.nvr_password)).setText(password);
		add.findViewById(R.id.nvr_save).performClick();
	}

	/**
	 * Opens the actions of the given row through the list's click handler and the intent it
	 * starts.
	 */
	NVRActionActivity actions_of(MainActivity main, int row) {
		shadowOf((ListView) main.findViewById(R.id.nvr_listview)).performItemClick(row);
		return follow(main, NVRActionActivity.class);
	}

	@Test
	public void add_from_the_menu_logs_the_new_location_in() throws Exception {
		recorder();
		ActivityController<MainActivity> main = list();
		shadowOf(main.get()).clickMenuItem(R.id.add_nvr);
		// The list is paused while the form is on top, so resuming it later acts like coming back
		// to it.
		main.pause();
		NewNVRActivity add = follow(main.get(), NewNVRActivity.class);
		fill(add, "home", "127.0.0.1", port(), "admin", "admin");
		// A finishing form means save got past its checks.
		assertTrue(add.isFinishing());
		main.resume();

		ListView lv = (ListView) main.get().findViewById(R.id.nvr_listview);
		// The resumed list logs the new location in, and only then does its row get the up colour.
		settle(() -> FRecApplication.get_nvr_status("home").equals("up"));
		assertEquals(Arrays.asList("home"), rows(lv));
		assertEquals("admin@127.0.0.1:" + port(), address_of(lv, 0));
		assertEquals(up_colour(), name_colour(lv, 0));
	}

	@Test
	public void add_refuses_empty_fields_and_a_stored_name() throws Exception {
		store("home", "443", "admin", "admin");
		NewNVRActivity add = start(NewNVRActivity.class, new Intent().putExtra("type", "new"));
		// Each of these lacks one of name, address and port, and each gets its own alert.
		fill(add, "", "127.0.0.1", "443", "admin", "admin");
		fill(add, "other", "", "443", "admin", "admin");
		fill(add, "other", "127.0.0.1", "", "admin", "admin");
		assertEquals(3, ShadowAlertDialog.getShownDialogs().size());
		// A stored name is refused even with another address, and the stored entry keeps its first
		// address.
		fill(add, "home", "10.0.0.9", "443", "admin", "admin");
		assertEquals(4, ShadowAlertDialog.getShownDialogs().size());
		assertTrue(alert_text().contains("home"));
		assertFalse(add.isFinishing());
		JSONArray nvrs = FRecUtil.load_nvrs(ctx);
		assertEquals(1, nvrs.length());
		assertEquals("127.0.0.1", nvrs.getJSONObject(0).getString("address"));
	}

	@Test
	public void first_start_and_refresh_log_in_every_location() throws Exception {
		recorder();
		// Opening and closing a server socket gives a port nothing listens on, so this location
		// cannot connect.
		ServerSocket closed = new ServerSocket(0);
		String nothing = Integer.toString(closed.getLocalPort());
		closed.close();
		store("good", port(), "admin", "admin");
		store("wrong", port(), "admin", "nope");
		store("gone", nothing, "admin", "admin");
		// Logins start on the first launch, with no refresh asked for.
		ActivityController<MainActivity> main = logged_in_list();
		ListView lv = (ListView) main.get().findViewById(R.id.nvr_listview);

		assertEquals("admin@127.0.0.1:" + port(), address_of(lv, 0));
		assertEquals(up_colour(), name_colour(lv, 0));
		// A wrong password and a closed port are told apart by the suffix, and a refused login
		// draws its name in the read-text colour.
		assertEquals("admin@127.0.0.1:" + port() + " (auth failed)", address_of(lv, 1));
		assertEquals("admin@127.0.0.1:" + nothing + " (failed)", address_of(lv, 2));
		assertEquals(ctx.getResources().getColor(R.color.notificationReadText), name_colour(lv, 1));

		// The password is fixed in storage behind the list's back, and only refresh makes the list
		// log in again.
		JSONArray nvrs = FRecUtil.load_nvrs(ctx);
		nvrs.getJSONObject(1).put("password", "admin");
		FRecUtil.save_nvrs(ctx, nvrs);
		shadowOf(main.get()).clickMenuItem(R.id.do_refresh);
		settle(() -> FRecApplication.get_nvr_status("wrong").equals("up"));
		assertEquals("admin@127.0.0.1:" + port(), address_of(lv, 1));
	}

	@Test
	public void actions_follow_the_account_type_and_the_state() throws Exception {
		recorder();
		store("admin", port(), "admin", "admin");
		store("guest", port(), "guest", "guest");
		store("down", port(), "admin", "nope");
		MainActivity main = logged_in_list().get();

		NVRActionActivity admin = actions_of(main, 0);
		ListView lv = (ListView) admin.findViewById(R.id.action_listview);
		// An admin account gets the Info action; the guest account below does not.
		assertEquals(Arrays.asList("Cameras", "Edit", "Info", "Notifications", "Delete"), rows(lv));
		assertEquals("Actions : admin", ((TextView) admin.findViewById(R.id.action_nvr_name)).getText().toString());
		assertTrue(lv.getAdapter().isEnabled(0));

		lv = (ListView) actions_of(main, 1).findViewById(R.id.action_listview);
		assertEquals(Arrays.asList("Cameras", "Edit", "Notifications", "Delete"), rows(lv));

		// A location whose login failed keeps the actions at rows 1 and 3 but greys out and
		// disables those at rows 0 and 2.
		lv = (ListView) actions_of(main, 2).findViewById(R.id.action_listview);
		for (int pos : new int[] { 0, 2 }) {
			assertFalse(lv.getAdapter().isEnabled(pos));
			TextView row = (TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.action_name);
			assertEquals(Color.GRAY, row.getCurrentTextColor());
		}
		assertTrue(lv.getAdapter().isEnabled(1));
		assertTrue(lv.getAdapter().isEnabled(3));
	}

	@Test
	public void edit_replaces_the_location_at_its_row_and_logs_it_in_again() throws Exception {
		recorder();
		store("first", port(), "admin", "admin");
		store("second", port(), "admin", "wrong");
		store("third", port(), "guest", "guest");
		ActivityController<MainActivity> main = logged_in_list();
		NVRActionActivity actions = actions_of(main.get(), 1);
		// Paused like a user leaving the list for the edit form.
		main.pause();
		shadowOf((ListView) actions.findViewById(R.id.action_listview)).performItemClick(1);
		NewNVRActivity edit = follow(actions, NewNVRActivity.class);
		// The form opens filled from the stored entry, password included.
		assertEquals("second", ((EditText) edit.findViewById(R.id.nvr_name)).getText().toString());
		assertEquals(port(), ((EditText) edit.findViewById(R.id.nvr_port)).getText().toString());
		assertEquals("wrong", ((EditText) edit.findViewById(R.id.nvr_password)).getText().toString());

		// Taking another location's name is refused with an alert naming it.
		fill(edit, "first", "127.0.0.1", port(), "admin", "admin");
		assertTrue(alert_text().contains("first"));
		// Keeping its own name passes, and the entry is replaced at row 1 with the others left in
		// place.
		fill(edit, "second", "127.0.0.1", port(), "admin", "admin");
		assertTrue(edit.isFinishing());
		JSONArray nvrs = FRecUtil.load_nvrs(ctx);
		assertEquals("first", nvrs.getJSONObject(0).getString("name"));
		assertEquals("admin", nvrs.getJSONObject(1).getString("password"));
		assertEquals("third", nvrs.getJSONObject(2).getString("name"));

		// On return, the list logs the edited location in with its new password.
		main.resume();
		settle(() -> FRecApplication.get_nvr_status("second").equals("up"));
	}

	@Test
	public void delete_asks_first() throws Exception {
		// No recorder is needed, since deleting works on storage only.
		store("keep", "443", "admin", "admin");
		store("drop", "443", "admin", "admin");
		ActivityController<MainActivity> list = list();
		MainActivity main = list.get();
		// Cancel first, then confirm, on the same location, each time from a freshly opened action
		// screen.
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			list.pause();
			NVRActionActivity actions = actions_of(main, 1);
			ListView lv = (ListView) actions.findViewById(R.id.action_listview);
			shadowOf(lv).performItemClick(rows(lv).indexOf("Delete"));
			assertEquals("Delete Location 'drop' ?", alert_text());
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			settle(() -> true);
			// Only the confirm button closes the actions and removes the entry.
			assertEquals(button == DialogInterface.BUTTON_POSITIVE, actions.isFinishing());
			assertEquals(button == DialogInterface.BUTTON_POSITIVE, !FRecUtil.exists_nvr(ctx, "drop"));
			list.resume();
		}
		assertEquals(Arrays.asList("keep"), rows((ListView) main.findViewById(R.id.nvr_listview)));
	}

	@Test
	public void info_shows_the_recorder_facts() throws Exception {
		recorder("info|serial|SN-42", "info|firmware|v9", "info|log_disk|12", "info|video_disk|57",
				"info|cpu|9", "info|memory|41", "info|load|0.35");
		store("nvr", port(), "admin", "admin");
		MainActivity main = logged_in_list().get();
		NVRActionActivity actions = actions_of(main, 0);
		shadowOf((ListView) actions.findViewById(R.id.action_listview)).performItemClick(2);
		NVRInfoActivity info = follow(actions, NVRInfoActivity.class);
		// The values arrive after a request, so the test waits for the first one.
		settle(() -> ((TextView) info.findViewById(R.id.val1)).getText().length() > 0);

		String[][] expect = { { "key1", "val1", "Serial Number", "SN-42" }, { "key4", "val4", "Firmware", "v9" },
				{ "key9", "val9", "Load", "0.35" }, { "key10", "val10", "Sessions", "1" },
				{ "key11", "val11", "Username", "admin" }, { "key12", "val12", "Address", "127.0.0.1" },
				{ "key13", "val13", "Port", port() } };
		for (String[] e : expect) {
			assertEquals(e[2], text(info, e[0]));
			assertEquals(e[3], text(info, e[1]));
		}
		// These two values are computed rather than copied from a record, so only their shape is
		// checked.
		assertTrue(text(info, "val2").contains("day"));
		assertTrue(text(info, "val3").startsWith("20"));
		String[][] bars = { { "key5", "progressBar5", "Log Disk (12%)", "12" }, { "key6", "progressBar6", "Video Disk (57%)", "57" },
				{ "key7", "progressBar7", "CPU (9%)", "9" }, { "key8", "progressBar8", "Memory (41%)", "41" } };
		for (String[] b : bars) {
			assertEquals(b[2], text(info, b[0]));
			// Each bar shows its percentage both in its label and as its progress.
			assertEquals(Integer.parseInt(b[3]), ((ProgressBar) info.findViewById(id(b[1]))).getProgress());
		}
	}

	int id(String name) {
		// Looks a view id up by resource name; an unknown name gives 0.
		return ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
	}

	String text(NVRInfoActivity info, String id) {
		return ((TextView) info.findViewById(id(id))).getText().toString();
	}

	@Test
	public void a_dropped_session_logs_in_again_and_repeats_the_request() throws Exception {
		recorder("camera|Yard|Back yard|1");
		store("nvr", port(), "admin", "admin");
		MainActivity main = logged_in_list().get();
		NVRActionActivity actions = actions_of(main, 0);
		// Overwrites the stored session cookie of location nvr with one the recorder does not
		// know.
		FileWriter w = new FileWriter(new File(ctx.getFilesDir(), "nvr.cookie"));
		w.write("FRCSESSION=dropped");
		w.close();
		shadowOf((ListView) actions.findViewById(R.id.action_listview)).performItemClick(0);
		CameraActivity cams = follow(actions, CameraActivity.class);
		ListView lv = (ListView) cams.findViewById(R.id.camera_listview);
		// The cameras still arrive, so the rejected request was repeated after a new login.
		settle(() -> rows(lv).contains("Yard"));
		// The stored cookie has been replaced by the new session's.
		assertFalse(FRecUtil.load_cookie(ctx, "nvr").contains("dropped"));
	}

	@Test
	public void about_shows_the_version_and_the_licence() throws Exception {
		MainActivity main = launch();
		shadowOf(main).clickMenuItem(R.id.about);
		String about = alert_text();
		// The about text carries the app version and the licence file name.
		assertTrue(about, about.contains(" : 1.0\n"));
		assertTrue(about, about.contains("EULA.pdf"));
	}

	// ---- the rules these jobs rest on

	@Test
	public void stored_list_is_scrambled_and_read_back_past_junk() throws Exception {
		String json = "[{\"name\":\"a b\",\"address\":\"10.1.2.3\",\"port\":\"443\",\"username\":\"u~\",\"password\":\"p{}|\"}]";
		// The scrambled form hides the JSON keys, and unscrambling gives back the text unchanged,
		// odd characters included.
		assertFalse(FRecUtil.json_scramble(json).contains("address"));
		assertEquals(json, FRecUtil.json_unscramble(FRecUtil.json_scramble(json)));

		FileWriter w = new FileWriter(new File(ctx.getFilesDir(), "nvrs_v1.list"));
		// Text before the list is skipped when loading.
		w.write(FRecUtil.json_scramble("junk before " + json));
		w.close();
		assertEquals("p{}|", FRecUtil.load_nvrs(ctx).getJSONObject(0).getString("password"));

		w = new FileWriter(new File(ctx.getFilesDir(), "nvrs_v1.list"));
		w.write(FRecUtil.json_scramble("no list here"));
		w.close();
		// A file with no list at all loads as null, not as an empty list.
		assertNull(FRecUtil.load_nvrs(ctx));
	}

	@Test
	public void replace_and_delete_keep_the_other_rows() throws Exception {
		store("a", "1", "u", "p");
		store("b", "2", "u", "p");
		store("c", "3", "u", "p");
		NewNVRActivity act = start(NewNVRActivity.class, new Intent());
		// Replacing row 1 records that row number in the application's changed_nvr.
		FRecUtil.replace_nvr(act, "B", "127.0.0.2", "22", "v", "q", 1);
		assertEquals(1, ((FRecApplication) act.getApplication()).changed_nvr);
		// Deleting by name shifts the later rows up, while a name that is not stored changes
		// nothing.
		FRecUtil.del_nvr(ctx, "a");
		JSONArray nvrs = FRecUtil.load_nvrs(ctx);
		assertEquals(2, nvrs.length());
		assertEquals("B", nvrs.getJSONObject(0).getString("name"));
		assertEquals("22", nvrs.getJSONObject(0).getString("port"));
		assertEquals("3", nvrs.getJSONObject(1).getString("port"));
		FRecUtil.del_nvr(ctx, "none");
		assertEquals(2, FRecUtil.load_nvrs(ctx).length());
	}

	@Test
	public void the_periodic_check_stops_while_the_list_is_away() throws Exception {
		// A static switch, turned off again in finally so that later tests run without the
		// periodic check.
		FRecApplication.CHECK_NOTIFICATIONS = true;
		try {
			ActivityController<MainActivity> main = list();
			assertFalse(main.get().refresher.isShutdown());
			// Pausing shuts the refresher down, and resuming gives a running one again.
			main.pause();
			assertTrue(main.get().refresher.isShutdown());
			main.resume();
			assertFalse(main.get().refresher.isShutdown());
		} finally {
			FRecApplication.CHECK_NOTIFICATIONS = false;
		}
	}

	@Test
	public void login_answers_carry_state_counts_and_type() throws Exception {
		// Two events feed the notification counts: one new, two in all.
		recorder("event|e1|Yard|2026-01-01 10:00:00 UTC|m|0|1", "event|e2|Yard|2026-01-02 10:00:00 UTC|m|1|1");
		store("admin", port(), "admin", "admin");
		store("guest", port(), "guest", "guest");
		store("wrong", port(), "guest", "admin");
		// do_login is called here directly, with no screen, after setup_https.
		FRecUtil.setup_https();
		JSONObject ok = new JSONObject(FRecUtil.do_login(ctx, "admin", "7"));
		// The second argument comes back as position.
		assertEquals(7, ok.getInt("position"));
		assertEquals("connected", ok.getString("status"));
		assertEquals(1, ok.getInt("new_notif"));
		assertEquals(2, ok.getInt("tot_notif"));
		// The admin account's type reads "admin", while the guest's reads "1".
		assertEquals("admin", FRecApplication.get_nvr_type("admin"));
		assertTrue(FRecUtil.load_cookie(ctx, "admin").startsWith("FRCSESSION="));
		assertEquals("connected", new JSONObject(FRecUtil.do_login(ctx, "guest", "1")).getString("status"));
		assertEquals("1", FRecApplication.get_nvr_type("guest"));
		// The guest user with the admin password is refused.
		assertEquals("auth failed", new JSONObject(FRecUtil.do_login(ctx, "wrong", "2")).getString("status"));
	}
}
