package com.fendalor.fortirecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the app as the phone's launcher does, from the manifest's MAIN/LAUNCHER
 * activity, and prints the screen's title and each list row. Not part of the test run; the
 * README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity act = Robolectric.buildActivity(main, launch).setup().get();
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("screen: " + main.getSimpleName() + ", title: \"" + act.getTitle() + "\"");
		ListView lv = (ListView) act.findViewById(R.id.nvr_listview);
		for (int i = 0; i < lv.getCount(); i++)
			System.out.println("row " + i + ": " + lv.getItemAtPosition(i));
	}
}
