package com.fendalor.fortirecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.RecorderStandIn;

/**
 * What the job tests share: a fresh app state, a recorder stand-in on a free port, and the way
 * a user moves from screen to screen.
 */
abstract class AppTestBase {
	Context ctx;
	RecorderStandIn recorder;  // the last one started
	List<RecorderStandIn> recorders = new ArrayList<RecorderStandIn>();

	@Before
	public void fresh_app() {
		ctx = RuntimeEnvironment.getApplication();
		// the app keeps its state in statics, which outlive one test here
		MainActivity.first_time = true;
		MainActivity.nvrs = null;
		FRecApplication.nvr_states.clear();
		FRecApplication.global_settings = new JSONObject();
		FRecApplication.notif_filter_changed = false;
		FRecApplication.setCurrentNVR(null);
		NVRActionActivity.nvr_name = NVRActionActivity.status = NVRActionActivity.type = null;
		NotificationActivity.nvr_list.clear();
		NotificationActivity.cur_page = NotificationActivity.tot_page = 1;
		PreviewActivity.previews = null;
	}

	@After
	public void stop_recorder() throws Exception {
		for (RecorderStandIn r : recorders)
			r.stop();
	}

	/** Starts the stand-in with two accounts (admin/admin is an admin, guest/guest is not) and the given records. */
	RecorderStandIn recorder(String... records) throws Exception {
		List<String> lines = new ArrayList<String>(Arrays.asList("account|admin|admin|0", "account|guest|guest|1"));
		lines.addAll(Arrays.asList(records));
		Path data = Files.createTempFile("recorder", ".data");
		Files.write(data, lines, StandardCharsets.UTF_8);
		recorder = new RecorderStandIn(data);
		recorder.start(0);
		recorders.add(recorder);
		return recorder;
	}

	/** Stores a location as the add screen does, without going through it. */
	void store(String name, String port, String user, String password) throws Exception {
		JSONArray nvrs = FRecUtil.load_nvrs(ctx);
		nvrs.put(new JSONObject().put("name", name).put("address", "127.0.0.1").put("port", port)
				.put("username", user).put("password", password));
		FRecUtil.save_nvrs(ctx, nvrs);
	}

	String port() {
		return Integer.toString(recorder.port());
	}

	/** The list, started from the launcher's intent. */
	ActivityController<MainActivity> list() {
		return Robolectric.buildActivity(MainActivity.class,
				ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())).setup();
	}

	MainActivity launch() {
		return list().get();
	}

	/** Launches the list with the stored locations and waits until each has answered its login. */
	ActivityController<MainActivity> logged_in_list() throws Exception {
		ActivityController<MainActivity> main = list();
		settle(() -> main.get().answers > 0 && main.get().answers >= main.get().questions);
		return main;
	}

	<T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the activity that from asked for last, with its intent. */
	<T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return start(cls, next);
	}

	/** Runs the main looper until no background task is left and the condition holds. */
	void settle(BooleanSupplier done) throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
				shadowOf(Looper.getMainLooper()).idle();
				if (pool.getActiveCount() == 0 && done.getAsBoolean())
					return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	static List<String> rows(ListView lv) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++)
			rows.add(String.valueOf(lv.getAdapter().getItem(i)));
		return rows;
	}

	static String alert_text() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}
}
