/*
 * Holds process-wide static state: a status record per NVR name, the global settings JSON and the
 * current NVR. NVR records are created on first lookup and are reached only through static
 * synchronized accessors that lock the class. load_global_settings reads global.settings from the
 * app files directory into the shared global_settings object and fills in defaults.
 * save_global_settings writes that same object back, so callers edit the returned object and then
 * save.
 */
package com.fendalor.fortirecorder;

import android.app.Application;
import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import org.json.JSONObject;

public class FRecApplication extends Application {

	static NVR_state empty_state = new NVR_state();
	static ArrayList<NVR_state> nvr_states = new ArrayList<NVR_state>();
	public static JSONObject global_settings = new JSONObject();
	public static boolean FREC_DEBUG = false;
	public static boolean CHECK_NOTIFICATIONS = false;
	public static boolean notif_filter_changed = false;
	public int changed_nvr = -1;
	
	public static class NVR_state {
		String nvr_name = new String();
		String con_result = new String();
		String status = new String();
		String type = new String();
		boolean changed = false;
	}
	/**
	 * Searches by name in order and appends a new record for an unknown name, so a getter for a
	 * never-set name returns empty strings and false. Every null or empty name shares empty_state.
	 */
	private static synchronized NVR_state nvr_state(String nvr_name) {
		if (nvr_name == null || nvr_name.length() == 0) {
			return(empty_state);
		}
		int pos = -1;
		for (int i = 0; i < nvr_states.size(); i++) {
			if (nvr_name.equals(nvr_states.get(i).nvr_name)) {
				pos = i;
				break;
			}
		}
		if (pos == -1) {
			NVR_state ns = new NVR_state();
			ns.nvr_name = nvr_name;
			nvr_states.add(ns);
			pos = nvr_states.size()-1;
		}
		return(nvr_states.get(pos));
	}
	public static synchronized void set_nvr_status(String nvr_name, String status) {
		nvr_state(nvr_name).status = status;
	}
	public static synchronized void set_nvr_con_result(String nvr_name, String con_result) {
		nvr_state(nvr_name).con_result = con_result;
	}
	public static synchronized void set_nvr_type(String nvr_name, String type) {
		nvr_state(nvr_name).type = type;
	}
	public static synchronized void set_nvr_changed (String nvr_name, boolean changed) {
		nvr_state(nvr_name).changed = changed;
	}
	public static synchronized String get_nvr_status(String nvr_name) {
		return(nvr_state(nvr_name).status);
	}
	public static synchronized String get_nvr_con_result(String nvr_name) {
		return(nvr_state(nvr_name).con_result);
	}
	public static synchronized String get_nvr_type(String nvr_name) {
		return(nvr_state(nvr_name).type);
	}
	public static synchronized boolean get_nvr_changed(String nvr_name) {
		return(nvr_state(nvr_name).changed);
	}

	/**
	 * Works on global_settings directly. optInt returns -1 when the key is missing or not a
	 * number, and a stored -1 is treated the same way, so each of these becomes default_val; for
	 * example, a missing check_notif_secs becomes 300.
	 */
	private static void json_default_int(JSONObject job, String name, int default_val)
	{
		if (global_settings.optInt(name, -1) == -1) {
			try { global_settings.put(name, default_val); } catch (Exception e) {}
		}
	}

	public static JSONObject load_global_settings(Context context) {
		String finalString = new String();
		try {
			File file = new File(context.getFilesDir(), "global.settings");
			BufferedReader br = new BufferedReader(new FileReader(file));
			finalString = FRecUtil.full_string(br);
        } catch (Exception e) {}
    
		// A missing or unreadable file leaves the string empty and starts fresh. Content that
		// fails to parse keeps the previous in-memory settings, because the failed parse assigns
		// nothing.
		if (finalString.length() == 0)
		{
			global_settings = new JSONObject();
		}
		else
		{
            try {
            	global_settings = new JSONObject(finalString);
            } catch (Exception e) {}
		}
		json_default_int(global_settings, "check_notif_secs", 300);
		json_default_int(global_settings, "check_notif", 0);
		json_default_int(global_settings, "android_notifications", 0);
		json_default_int(global_settings, "video_wifi_only", 1);
		json_default_int(global_settings, "tcp_video", 0);
		return(global_settings);
	}

	public static void save_global_settings(Context context) {
		final String finalString = global_settings.toString();
		// Overwrites the whole file. Write failures are ignored, so a failed save gives no sign.
		if (finalString.length() > 0) {
			try {
				File file = new File(context.getFilesDir(), "global.settings");
				BufferedWriter bw = new BufferedWriter(new FileWriter(file));
				bw.write(finalString);
				bw.close();
			} catch (Exception e) {}
		}
	}
		
	private static JSONObject current_nvr = null;
	public static JSONObject getCurrentNVR() {
		return(current_nvr);
	}
	public static void setCurrentNVR(JSONObject nvr_json) {
		current_nvr = nvr_json;
	}

}
