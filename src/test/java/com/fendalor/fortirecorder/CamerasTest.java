/*
 * Drives one location's camera list, live video and notification previews through the real screens
 * against a local recorder server, then checks the rules beneath them directly. Each test builds
 * its own recorder data and stores a location pointing at it. It then waits with settle for
 * background tasks and follows the intents each screen starts. The clip tests also fetch the
 * proxied address over HTTP and compare its bytes with the recorder's clip.
 */
package com.fendalor.fortirecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.RecorderStandIn;

/** J8, J9, J12: cameras, live video and clips, against the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CamerasTest extends AppTestBase {

	/**
	 * Live video and clips are refused off Wi-Fi, so tests mark the active network as a connected
	 * Wi-Fi link before asking for them.
	 */
	void wifi() {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** From the list, through the location's actions, to its cameras, with every snapshot in. A camera without a name gets no row. */
	CameraActivity cameras() throws Exception {
		// The first camera has an empty name and so gets no row; Garage, whose last field is 0, is
		// the one shown as off.
		recorder("camera||Porch|1", "camera|Front door|Entrance|1", "camera|Yard|Back yard|1", "camera|Garage|Garage|0");
		store("nvr", port(), "admin", "admin");
		MainActivity main = launch();
		// Waits for the login started by the list to report the location up.
		settle(() -> FRecApplication.get_nvr_status("nvr").equals("up"));
		shadowOf((ListView) main.findViewById(R.id.nvr_listview)).performItemClick(0);
		NVRActionActivity actions = follow(main, NVRActionActivity.class);
		shadowOf((ListView) actions.findViewById(R.id.action_listview)).performItemClick(0);
		CameraActivity cams = follow(actions, CameraActivity.class);
		// Rows and snapshots fill in separately, so the screen is used only once the three rows
		// and the first three snapshots are all in.
		settle(() -> rows((ListView) cams.findViewById(R.id.camera_listview)).size() == 3
				&& CameraActivity.bitmaps.size() >= 3 && CameraActivity.bitmaps.subList(0, 3).indexOf(null) == -1);
		return cams;
	}

	@Test
	public void cameras_show_with_their_snapshots() throws Exception {
		CameraActivity cams = cameras();
		ListView lv = (ListView) cams.findViewById(R.id.camera_listview);
		assertEquals("Cameras : nvr", ((TextView) cams.findViewById(R.id.nvr_cameras)).getText().toString());
		assertEquals(Arrays.asList("Front door", "Yard", "Garage"), rows(lv));
		assertEquals(3, CameraActivity.bitmaps.size());
		assertEquals("Entrance", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.row_cam_address)).getText().toString());
		assertEquals("Back yard", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.row_cam_address)).getText().toString());
		TextView off = (TextView) lv.getAdapter().getView(2, null, lv).findViewById(R.id.row_cam_name);
		// The off camera is drawn grey and italic and cannot be picked, while the others can.
		assertEquals(Color.GRAY, off.getCurrentTextColor());
		assertEquals(Typeface.ITALIC, off.getTypeface().getStyle());
		assertFalse(lv.getAdapter().isEnabled(2));
		assertTrue(lv.getAdapter().isEnabled(0));
		for (int i = 0; i < 3; i++) {
			// Every snapshot comes back scaled to 133 by 100 pixels.
			assertEquals(100, CameraActivity.bitmaps.get(i).getHeight());
			assertEquals(133, CameraActivity.bitmaps.get(i).getWidth());
		}

		shadowOf(cams).clickMenuItem(R.id.do_refresh);
		// Refresh empties the list at once, before the new collection arrives.
		assertEquals(0, rows(lv).size());
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The pool's completed count reaching this value marks the end of this refresh's
		// background work.
		long done = pool.getCompletedTaskCount() + 4;  // the collection and three snapshots
		// Only main-looper messages are run, one by one, until the three rows are back, so the
		// snapshot results of this refresh can still be queued.
		for (int i = 0; rows(lv).size() < 3 && i < 2000; i++) {  // the collection only, one message at a time
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(5);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// Waits off the looper for the snapshot tasks to finish, so their results are posted but
		// not yet delivered.
		for (int i = 0; pool.getCompletedTaskCount() < done && i < 2000; i++)
			Thread.sleep(5);
		shadowOf(cams).clickMenuItem(R.id.do_refresh);  // again, with those snapshots not yet shown
		// Even with late results from the first refresh arriving, there must end up exactly three
		// snapshots, none missing.
		settle(() -> rows(lv).size() == 3 && CameraActivity.bitmaps.indexOf(null) == -1);
		assertEquals(3, CameraActivity.bitmaps.size());
	}

	@Test
	public void a_camera_plays_live_over_udp_or_hands_tcp_to_a_viewer() throws Exception {
		CameraActivity cams = cameras();
		ListView lv = (ListView) cams.findViewById(R.id.camera_listview);
		wifi();
		// Row 1 is Yard; with default settings its stream plays inside the app over UDP.
		shadowOf(lv).performItemClick(1);
		settle(() -> shadowOf(cams).peekNextStartedActivity() != null);
		VLCActivity vlc = follow(cams, VLCActivity.class);
		assertEquals("rtsp://127.0.0.1:554/live/Yard?transport=udp",
				shadowOf(vlc.video).getVideoURIString());

		// With tcp_video set, the stream goes to any viewer by an ACTION_VIEW intent instead, with
		// the space in the camera name percent-encoded.
		FRecApplication.global_settings.put("tcp_video", 1);
		FRecApplication.save_global_settings(ctx);
		shadowOf(lv).performItemClick(0);
		settle(() -> shadowOf(cams).peekNextStartedActivity() != null);
		Intent view = shadowOf(cams).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("rtsp://127.0.0.1:554/live/Front%20door?transport=tcp", view.getDataString());
	}

	@Test
	public void live_video_is_refused_off_wifi_and_without_a_url() throws Exception {
		CameraActivity cams = cameras();
		ListView lv = (ListView) cams.findViewById(R.id.camera_listview);
		// Without Wi-Fi the click gives an alert at once.
		shadowOf(lv).performItemClick(0);
		assertEquals(cams.getString(R.string.video_denied), alert_text());
		// The sleep and settle give any background work the click started time to finish before
		// checking that nothing was started.
		Thread.sleep(300);
		settle(() -> true);
		assertNull(shadowOf(cams).getNextStartedActivity());

		wifi();
		shadowOf(lv).performItemClick(2);  // the camera that is off: the recorder gives no url
		// The failure appears as an alert once the recorder's answer is in.
		settle(() -> cams.getString(R.string.live_camera_failed).equals(alert_text()));
		assertNull(shadowOf(cams).getNextStartedActivity());
	}

	/** The preview of notification mkey, on a location that is up and has an event ev7 with two snapshots. */
	PreviewActivity preview(String mkey) throws Exception {
		recorder("camera|Yard|Back yard|1", "event|ev7|Yard|2026-03-04 05:06:07 UTC|Motion|0|2");
		store("nvr", port(), "admin", "admin");
		launch();
		settle(() -> FRecApplication.get_nvr_status("nvr").equals("up"));
		wifi();
		// The preview opens straight from an intent carrying the location name and the event key.
		return start(PreviewActivity.class, new Intent().putExtra("nvr_name", "nvr").putExtra("mkey", mkey));
	}

	@Test
	public void a_notification_preview_plays_its_clip_through_the_proxy() throws Exception {
		PreviewActivity preview = preview("ev7");
		ListView lv = (ListView) preview.findViewById(R.id.preview_listview);
		// Waits for both rows and both snapshots.
		settle(() -> rows(lv).size() == 2 && PreviewActivity.bitmaps.indexOf(null) == -1);
		assertEquals("nvr : Yard : Motion", ((TextView) preview.findViewById(R.id.preview_nvr)).getText().toString());
		assertEquals(Arrays.asList("2026-03-04 05:06:07", "2026-03-04 05:06:09"), rows(lv));
		assertEquals(640, PreviewActivity.bitmaps.get(1).getWidth());

		shadowOf(lv).performItemClick(1);
		VLCActivity vlc = follow(preview, VLCActivity.class);
		String local = shadowOf(vlc.video).getVideoURIString();
		// The player is given a local proxy address, not the recorder's own.
		assertTrue(local, local.startsWith("http://127.0.0.1:8888/vid"));

		// The proxy serves only its own path; any other request fails, which get turns into null.
		assertNull("another path gets nothing", get(local.replace("/vid", "/other"), 1000));
		HttpURLConnection con = (HttpURLConnection) new URL(local).openConnection();
		con.setReadTimeout(10000);
		// Length and type must come through as headers, and the body must match the recorder's
		// clip byte for byte.
		assertEquals(22000, con.getContentLength());
		assertEquals("video/mp4", con.getContentType());
		assertArrayEquals(RecorderStandIn.clip("ev7", 2), read(con.getInputStream()));
	}

	@Test
	public void a_preview_without_a_time_gets_no_row_and_each_row_keeps_its_snapshot_and_clip() throws Exception {
		PreviewActivity preview = preview("");  // no key: no request, the reply below is handed in
		ListView lv = (ListView) preview.findViewById(R.id.preview_listview);
		// The reply is passed to onPostExecute on the test thread as if the request had returned
		// it. The first preview has an empty time, and the third points at a snapshot the recorder
		// lacks.
		preview.new JsonTask().onPostExecute("{\"camera\":\"Yard\",\"short_msg\":\"Motion\",\"previews\":["
				+ "{\"time\":\"\",\"url\":\"/snapshot/ev7/shot1.png\"},{\"time\":\"05:06:09\",\"url\":\"/snapshot/ev7/shot2.png\"},"
				+ "{\"time\":\"05:06:11\",\"url\":\"/snapshot/ev7/shot9.png\"}],"
				+ "\"videos\":[{\"vid\":\"ev7/shot1\"},{\"vid\":\"ev7/shot2\"},{\"vid\":\"ev7/shot9\"}]}");
		settle(() -> PreviewActivity.bitmaps.get(0) != null);
		// Rows skip the entry without a time, so row 0 is the second preview and row 1 the third.
		assertEquals(Arrays.asList("05:06:09", "05:06:11"), rows(lv));
		assertNull(PreviewActivity.bitmaps.get(1));  // the recorder has no such snapshot

		View shown = lv.getAdapter().getView(0, null, lv);
		// A recycled row view must drop the image of the row it showed before, since row 1 has no
		// snapshot.
		assertTrue(((ImageView) shown.findViewById(R.id.preview_image)).getDrawable() != null);
		View reused = lv.getAdapter().getView(1, shown, lv);
		assertNull(((ImageView) reused.findViewById(R.id.preview_image)).getDrawable());

		// Row 0 plays the clip of its own entry, the second video, not the skipped first one.
		shadowOf(lv).performItemClick(0);
		VLCActivity vlc = follow(preview, VLCActivity.class);
		HttpURLConnection con = (HttpURLConnection) new URL(shadowOf(vlc.video).getVideoURIString()).openConnection();
		con.setReadTimeout(10000);
		assertArrayEquals(RecorderStandIn.clip("ev7", 2), read(con.getInputStream()));
	}

	/**
	 * Fetches url with the given read timeout and returns null when the request fails, so a test
	 * can check that nothing is served.
	 */
	static byte[] get(String url, int timeout) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setReadTimeout(timeout);
		try {
			return read(con.getInputStream());
		} catch (IOException e) {  // no answer, or the connection closed at once
			return null;
		} finally {
			con.disconnect();
		}
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	// ---- the rules these jobs rest on

	@Test
	public void clip_urls_need_both_names_and_keep_the_port() throws Exception {
		// No extras are needed, since make_video_url works only from the address and port fields
		// set here.
		PreviewActivity p = start(PreviewActivity.class, new Intent());
		p.address = "10.0.0.5";
		p.port = "8443";
		// The clip key keeps the video's folder, inserts a normal folder and gives the file an
		// .mp4 ending, so ev/shot3 becomes ev/normal/shot3.mp4 on an https request to the same
		// port.
		assertEquals("https://10.0.0.5:8443/api?request=FRC_Camera&action=download&mkey=/admin/local-videos/ev/normal/shot3.mp4",
				p.make_video_url("/snapshot/ev/shot3.png", "ev/shot3"));
		// Each pair lacks a part: a null or empty argument, a vid without a slash, or a snapshot
		// path without a slash or a dot. Every one of them must give an empty string.
		String[][] empty = { { null, "a/b" }, { "/a/b.png", null }, { "", "a/b" }, { "/a/b.png", "" },
				{ "/a/b.png", "noslash" }, { "noslash.png", "a/b" }, { "/a/nodot", "a/b" } };
		for (String[] e : empty)
			assertEquals("", p.make_video_url(e[0], e[1]));
	}

	@Test
	public void icons_taller_than_the_row_are_scaled_and_short_ones_kept() throws Exception {
		CameraActivity cams = cameras();
		FRecUtil.Pair<Bitmap, Integer> tall = new FRecUtil.Pair<Bitmap, Integer>();
		tall.first = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		tall.second = 0;
		// Fed straight to onPostExecute, a 300 by 400 icon for row 0 is scaled by 100/400 to 75 by
		// 100.
		cams.new IconTask().onPostExecute(tall);
		assertEquals(75, CameraActivity.bitmaps.get(0).getWidth());
		assertEquals(100, CameraActivity.bitmaps.get(0).getHeight());
		FRecUtil.Pair<Bitmap, Integer> small = new FRecUtil.Pair<Bitmap, Integer>();
		small.first = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		small.second = 1;
		// An icon only 40 pixels high is stored as the same object, unscaled.
		cams.new IconTask().onPostExecute(small);
		assertTrue(small.first == CameraActivity.bitmaps.get(1));
	}
}
