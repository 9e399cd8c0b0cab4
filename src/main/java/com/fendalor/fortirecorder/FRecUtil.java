/*
 * Keeps the list of NVRs as a JSON array in a scrambled file in app storage, and talks to each NVR
 * over HTTPS using a per-NVR cookie file. Edits follow one pattern: load_nvrs, change the array,
 * then save_nvrs. Every save and load passes through the character shift in _scramble, so
 * scrambling and unscrambling must stay inverse. do_json builds a URL from the stored address and
 * port and sends the saved cookie; when the reply carries errorType 7, it logs in through
 * do_login, which stores a fresh cookie, and retries once. The remaining methods are dialog,
 * display, network-state and AsyncTask helpers.
 */
package com.fendalor.fortirecorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A class containing members / functions useful to the rest of the code
public class FRecUtil {

	/**
	 * Sets process-wide defaults on HttpsURLConnection, so it affects every connection opened
	 * afterwards, including those in do_json, do_login and backup_cfg. Any exception while
	 * building the SSL context is swallowed, and the earlier defaults then stay in place.
	 */
	@SuppressLint("TrulyRandom")
	public static void setup_https() {
		// trust all hosts and all certificates
		try {
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});

			SSLContext ssl_context;
			ssl_context = SSLContext.getInstance("TLS");
			ssl_context.init(null, new X509TrustManager[]{ new X509TrustManager() {
				public void checkClientTrusted( X509Certificate[] chain, String authType )
						throws CertificateException {}
				public void checkServerTrusted( X509Certificate[] chain, String authType )
						throws CertificateException {
				}
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(ssl_context.getSocketFactory());

		} catch (Exception e) {
		}

		// Turns off HTTP keep-alive for the whole process, so each request opens a new connection;
		// this runs even when the SSL setup above failed.
		System.setProperty("http.keepAlive", "false");
	}
	
	/**
	 * 保存NVR信息到JSONArray
	 * @param act	Activity
	 * @param name	名称
	 * @param address	地址
	 * @param port	端口
	 * @param username	用户名
	 * @param password	密码
	 */
	public static void add_nvr(Activity act, String name, String address, String port, String username, String password) {
		Context context = act.getBaseContext();
		JSONArray nvrs = load_nvrs(context);
		JSONObject job = new JSONObject();

		// When load_nvrs returns null because the file would not parse, an empty array replaces
		// it, so the saved file then holds only the new entry.
		if (nvrs == null)
			nvrs = new JSONArray();

		try {
			job.put("name", name);
			job.put("address", address);
			job.put("port", port);
			job.put("username", username);
			job.put("password", password);
			// Appends without checking whether the name is already used. After this put, the new
			// entry's index is length()-1, which is what changed_nvr receives; with three entries
			// stored it becomes 3.
			nvrs.put(job);

			((FRecApplication) act.getApplication()).changed_nvr = nvrs.length() - 1;

			save_nvrs(context, nvrs);
		} catch (JSONException e) {
		}
	}

	/**
	 * 保存NVR信息到JSONArray
	 * @param act	Activity
	 * @param name	名称
	 * @param address	地址
	 * @param port	端口
	 * @param username	用户名
	 * @param password	密码
	 * @param nvr_row	NVR位置
	 */
	public static void replace_nvr(Activity act, String name, String address, String port, String username, String password,
			int nvr_row) {
		Context context = act.getBaseContext();
		JSONArray nvrs = load_nvrs(context);
		JSONArray new_nvrs = new JSONArray();
		JSONObject job = new JSONObject();

		if (nvrs == null)
			nvrs = new JSONArray();

		try {
			job.put("name", name);
			job.put("address", address);
			job.put("port", port);
			job.put("username", username);
			job.put("password", password);

			((FRecApplication) act.getApplication()).changed_nvr = nvr_row;

			// Copies the list index by index, substituting the new object at nvr_row. A negative
			// nvr_row, or one at or past the length, replaces nothing and the list is saved
			// unchanged. An element that is not a JSON object is not copied, but later entries
			// keep their index because put(index, value) is used.
			for (int i = 0; i < nvrs.length(); i++) {
				if (i == nvr_row) {
					new_nvrs.put(i, job);
				} else {
					JSONObject j2 = nvrs.optJSONObject(i);
					if (j2 != null)
						new_nvrs.put(i, j2);
				}
			}

			save_nvrs(context, new_nvrs);
		} catch (JSONException e) {
		}
	}

	/**
	 * Skips elements that are not JSON objects, so the result can be shorter than the array and
	 * its indices then differ from the array's.
	 */
	public static List<JSONObject> asList(JSONArray ja) {
		int len = ja.length();
		ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
		for (int i = 0; i < len; i++) {
			JSONObject obj = ja.optJSONObject(i);
			if (obj != null) {
				result.add(obj);
			}
		}
		return result;
	}

	/**
	 * Returns the first line of <nvr_name>.cookie in the app's files directory, as written by
	 * store_cookie. Returns null when the file is missing or unreadable, and also when it is
	 * empty, because readLine gives null then.
	 */
	static String load_cookie(Context context, String nvr_name) {
		File file = new File(context.getFilesDir(), nvr_name + ".cookie");
		String s;
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			s = br.readLine();
			br.close();
		} catch (Exception e) {
			s = null;
		}

		return s;
	}
	
	/**
	 * 删除指定名字的NVR
	 * @param context	Context
	 * @param name	NVR名称
	 */
	public static void del_nvr(Context context, String name) {

		JSONArray nvrs = load_nvrs(context);

		try {
			if (nvrs != null) {
				// Removes only the first entry whose name matches and saves at once; an absent
				// name leaves the file untouched. A non-object element, or one without a name,
				// makes getJSONObject or get throw, which silently ends the search.
				for (int i = 0; i < nvrs.length(); i++) {
					if (nvrs.getJSONObject(i).get("name").equals(name)) {
						List<JSONObject> objs = asList(nvrs);
						objs.remove(i);
						JSONArray jray = new JSONArray();
						for (JSONObject obj : objs) {
							jray.put(obj);
						}

						save_nvrs(context, jray);
						return;
					}
				}
			}
		} catch (JSONException e) {
		}
	}
	
	/**
	 * 判断NVR是否存在
	 * @param context	Context
	 * @param name	NVR名称
	 * @return	是否存在
	 */
	public static boolean exists_nvr(Context context, String name) {
		JSONArray nvrs = load_nvrs(context);

		if (nvrs != null) {
			try {
				// Stops at the first match. An element that is not an object or has no name throws
				// and ends the scan with false, even if a later entry matches.
				for (int i = 0; i < nvrs.length(); i++) {
					if (nvrs.getJSONObject(i).get("name").equals(name)) {
						return true;
					}
				}
			} catch (JSONException e) {
			}
		}
		return false;
	}

	static void startMyTask(AsyncTask<String, Integer, String> asyncTask, String one, String two) {
		// THREAD_POOL_EXECUTOR lets several tasks run at once instead of queuing on the serial
		// default executor; the two strings become the task's params array.
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{one, two});
	}

	static void startMyTask3(AsyncTask<String, Integer, Pair<Bitmap, Integer>> asyncTask, String one,
			String two, String three) {
		// Same as startMyTask, with three params and a task whose result is a Pair.
		asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{one, two, three});
	}

	/**
	 * 保存NVR信息
	 * @param context	Context
	 * @param nvrs	NVR信息
	 */
	public static void save_nvrs(Context context, JSONArray nvrs) {
		// Writes the scrambled JSON text to nvrs_v1.list, replacing the whole file; load_nvrs
		// reverses this. I/O errors are dropped, so the caller gets no signal that a save failed.
		String finalString = nvrs.toString();
		if (finalString.length() > 0) {
			try {
				File file;
				BufferedWriter bw;
				file = new File(context.getFilesDir(), "nvrs_v1.list");
				finalString = FRecUtil.json_scramble(finalString);
				bw = new BufferedWriter(new FileWriter(file));
				bw.write(finalString);
				bw.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 获取指定名性的NVR对象
	 * @param context Context
	 * @param name 名字
	 * @return	JSONObject
	 */
	public static JSONObject get_nvr(Context context, String name) {
		JSONArray nvrs = load_nvrs(context);
		if (nvrs != null) {
			// Returns the first entry with a matching name, or null when none matches or the list
			// cannot be loaded. Unlike exists_nvr, the try sits inside the loop, so a bad element
			// is skipped and the scan continues.
			for (int i = 0; i < nvrs.length(); i++) {
				try {
					JSONObject jsonObject = nvrs.getJSONObject(i);
					if (jsonObject.get("name").equals(name)) {
						return jsonObject;
					}
				} catch (JSONException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Treats min..max as circular and wraps a value that ran past one end back in from the other.
	 * With 32..126, 130 becomes 31+4 = 35 and 30 becomes 127-2 = 125. This only lands in range
	 * when the overshoot is at most one range width, which the shifts of at most 7 in _scramble
	 * satisfy.
	 */
	static int fix_charpos(int cpos, int min, int max) {
		if (cpos > max)
			cpos = min - 1 + (cpos - max);
		if (cpos < min)
			cpos = max + 1 - (min - cpos);
		return cpos;
	}

	private static String _scramble(String str, boolean unscramble) {
		int pos;
		int i = 0;

		String res = new String();
		// Scrambling gives div = -1, so a toggle of 1 adds the shift and 0 subtracts it;
		// unscrambling reverses both directions.
		int div = (unscramble == true) ? 1 : -1;

		int[] toggles = { 1, 0, 0, 0,
						  1, 1, 0, 1,
						  0, 0, 0, 1,
						  1, 1 };



		// The shift is 7 - i%7, so 7,6,...,1 repeating, and its sign comes from the toggle at
		// i%14. The result wraps into 32..126. For example, scrambling 'A' (65) at index 0 gives
		// 65+7 = 72, and unscrambling gives 72-7 = 65. Round-tripping holds only for characters
		// already in 32..126.
		for (String code = str; i < code.length(); i++) {
			if (toggles[i % toggles.length] == 1)
				pos = fix_charpos(code.charAt(i) + (-div) * (7 - i % 7), 32, 126);
			else
				pos = fix_charpos(code.charAt(i) + div * (7 - i % 7), 32, 126);
			res += Character.toString((char) pos);
		}

		return res;
	}

	public static String json_scramble(String str) {
		return _scramble(str, false);
	}

	public static String json_unscramble(String str) {
		return _scramble(str, true);
	}

	/**
	 * Returns the file text with its line breaks removed by full_string, or an empty string when
	 * the file is missing or unreadable.
	 */
	public static String load_raw_nvrs(Context context) {
		String finalString = new String();
		File file = new File(context.getFilesDir(), "nvrs_v1.list");

		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			finalString = full_string(br);
		} catch (Exception e) {
		}

		return finalString;
	}
	
	/**
	 * 从存储文件中读取NVR信息
	 * @param context	Context
	 * @return	JSONArray
	 */
	public static JSONArray load_nvrs(Context context) {
		String finalString = load_raw_nvrs(context);

		JSONArray nvrs = null;

		// loading empty nvrs file - explicitly ...
		if (finalString.length() == 0) {
			// A missing or empty file yields an empty array that callers can add to. Null is
			// returned only when the text does not parse as a JSON array.
			nvrs = new JSONArray();
		} else {
			try {
				finalString = json_unscramble(finalString);

				// Now skip junk to start of json data
				int pos = finalString.indexOf('[');
				// Drops anything before the first '['. If there is none, the whole text goes to
				// the parser, which throws and leaves nvrs null.
				if (pos != -1)
					finalString = finalString.substring(pos);

				nvrs = new JSONArray(finalString);
			} catch (JSONException e) {
				// something wrong with file
			}
		}

		return nvrs;
	}

	/**
	 * Concatenates all lines without their line terminators and closes the reader; on a read error
	 * it returns what was read so far.
	 */
	static String full_string(BufferedReader br) {
		String result = new String();
		try {
			while (true) {
				String input = br.readLine();
				if (input == null)
					break;
				result += input;
			}
			br.close();
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Returns the response body, or an empty string when con is null or reading fails; an HTTP
	 * error status, for example, makes getInputStream throw.
	 */
	static String json_content(HttpsURLConnection con) {
		String result = new String();

		if (con != null) {
			try {
				result = full_string(new BufferedReader(new InputStreamReader(con.getInputStream())));
			} catch (Exception e) {}
		}

		return result;
	}
	
	/**
	 * 通过JSON请求服务器，返回结果
	 * @param fapp FRecApplication
	 * @param ctx	Context
	 * @param nvr_name	NVR名称
	 * @param req	URL
	 * @return	服务器返回的JSON
	 */
	static String do_json(FRecApplication fapp, Context ctx, String nvr_name, String req) {
		// Starts at attempt 0, which allows at most one retry after a re-login.
		return impl_do_json(fapp, ctx, nvr_name, req, 0);
	}

	private static String impl_do_json(FRecApplication fapp, Context ctx, String nvr_name,
			String req, int attempt) {
		// An attempt of 2 or more returns null, capping the recursion at the first call plus one
		// retry.
		if (attempt > 1)
			return null;

		URL url;

		String res = null;

		// A name that is not in the list makes nvr null, so getString below throws into the outer
		// catch and the method returns null.
		JSONObject nvr = get_nvr(ctx, nvr_name);

		try {
			String addr = nvr.getString("address");
			String port = nvr.getString("port");
			String url_str = "https://" + addr + ":" + port + req;
			url = new URL(url_str);
			HttpsURLConnection con;

			con = (HttpsURLConnection) url.openConnection();
			con.setReadTimeout(5000 /* milliseconds */);
			con.setConnectTimeout(5000 /* milliseconds */);

			// load cookie, if we have it
			String cookie = load_cookie(ctx, nvr_name);
			// Sends the cookie saved by the last login with this request.
			if (cookie != null)
				con.setRequestProperty("cookie", cookie);

			con.connect();

			res = json_content(con);

			try {
				// The body is parsed only to look for errorType. A body that lacks that key or is
				// not a JSON object throws here and is logged, and res is returned as received.
				JSONObject job = new JSONObject(res);
				String err = job.getString("errorType");
				if (err != null && err.equals("7")) {
					// The UserLogin check stops a login request from triggering another login. The
					// retry also needs getCurrentNVR to be non-null. The string do_login returns
					// is discarded; what counts is the cookie it stores.
					if (req.indexOf("UserLogin") == -1) { // avoid loop ...
						// do a login before retrieving the original url
						JSONObject cur_nvr = FRecApplication.getCurrentNVR();
						if (cur_nvr != null) {
							do_login(ctx, nvr_name, "0");
							// try again now, after login
							res = impl_do_json(fapp, ctx, nvr_name, req, attempt + 1);
						}
					}
				}
			} catch (Exception e) {
				Log.d("login", "Login Error");
			}

			// Reached only when nothing above threw.
			con.disconnect();

		} catch (Exception e) {
			e.printStackTrace();
			res = null;
		}
		return res;
	}

	// Returns a string indicating the login status, or the problem that occurred.
	private static String login_content(Context ctx, HttpsURLConnection con, String nvr_name) {
		// now, check for & store cookie, if there is one
		try {
			// Header names can arrive in either case, so both spellings are tried; only the first
			// cookie is stored.
			List<String> cookies = con.getHeaderFields().get("Set-Cookie");
			if (cookies == null)
				cookies = con.getHeaderFields().get("set-cookie");

			if (cookies != null && cookies.size() > 0) {
				// write cookie out to file where it can be loaded later
				store_cookie(ctx, cookies.get(0), nvr_name);
			}
		} catch (Exception e) {
			// never mind
		}

		try {
			String result = full_string(new BufferedReader(new InputStreamReader(
					con.getInputStream())));

			try {
				JSONObject jsob = new JSONObject(result);

				// get notification info ...
				int new_notif = jsob.optInt("new_notif", -1);
				int tot_notif = jsob.optInt("tot_notif", -1);

				String type = jsob.optString("type");
				// A type of "0" is stored as "admin". Any other value, including the empty string
				// returned when the key is absent, is stored unchanged.
				if (type.equals("0"))
					type = "admin";

				// associate "type of user" with the current nvr
				FRecApplication.set_nvr_type(nvr_name, type);

				String code = jsob.getString("status");
				// Only status "1" counts as connected. With new_notif 2 and no tot_notif, the
				// result is , status: "connected", new_notif: 2.
				if (code.equals("1")) {
					String notif = new String();
					if (new_notif >= 0)
						notif += ", new_notif: " + new_notif;
					if (tot_notif >= 0)
						notif += ", tot_notif: " + tot_notif;
					return ", status: \"connected\"" + notif;
				}
			} catch (Exception e) {
			}

			// Reached for any other status, a missing status, or a body that is not JSON.
			return ", status: \"auth failed\"";
		} catch (ConnectException e) {
			return ", status: \"refused\"";
		} catch (SocketTimeoutException e) {
			return ", status: \"timeout\"";
		} catch (Exception e) {
			return ", status: \"failed\"";
		}
	}

	/**
	 * Returns a JSON-like text with unquoted keys, for example { position: 0, status: "timeout" }.
	 * Here position is nvr_position passed through unchanged.
	 */
	static String do_login(Context ctx, String nvr_name, String nvr_position) {
		URL url;

		String res;

		JSONObject nvr = get_nvr(ctx, nvr_name);

		try {
			res = new String();
			String addr = nvr.getString("address");
			String port = nvr.getString("port");
			// The name and password are URL-encoded as UTF-8, so characters such as & or spaces
			// cannot break the query string.
			String user = URLEncoder.encode(nvr.getString("username"), "utf-8");
			String passwd = URLEncoder.encode(nvr.getString("password"), "utf-8");
			String url_str = "https://" + addr + ":" + port
					+ "/api?request=FRC_UserLogin&name=" + user + "&password=" + passwd;
			url = new URL(url_str);
			HttpsURLConnection con;

			con = (HttpsURLConnection) url.openConnection();
			// Allows far longer than the 5 s used in do_json: 40 s to connect and 20 s to read.
			con.setConnectTimeout(40000 /* milliseconds */);
			con.setReadTimeout(20000 /* milliseconds */);
			con.connect();

			res = "{ position: " + nvr_position + login_content(ctx, con, nvr_name) + " }";
			con.disconnect();
		} catch (SocketTimeoutException e) {
			// A timeout during connect lands here. Other errors, including an unknown nvr_name
			// that leaves nvr null, give status failed.
			res = "{ position: " + nvr_position + ", status: \"timeout\" }";
		} catch (Exception e) {
			e.printStackTrace();
			res = "{ position: " + nvr_position + ", status: \"failed\" }";
		}
		return res;
	}

	// backup/import cfg
	static String backup_cfg(String account_name, String details, boolean is_import) {
		URL url;

		String res;

		try {
			String url_str;

			// With is_import set, only the account is sent on the get_frec_cfg path; otherwise
			// details also go in the det parameter of put_frec_cfg. In both cases the method
			// returns the response body, or null on any error.
			if (is_import)
				url_str = "https://10.1.1.37/get_frec_cfg?acc="
						+ URLEncoder.encode(account_name, "utf-8");
			else
				url_str = "https://10.1.1.37/put_frec_cfg?acc="
						+ URLEncoder.encode(account_name, "utf-8") + "&det="
						+ URLEncoder.encode(details, "utf-8");

			url = new URL(url_str);
			HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
			con.setConnectTimeout(4000 /* milliseconds */);
			con.setReadTimeout(2000 /* milliseconds */);
			con.connect();

			res = full_string(new BufferedReader(new InputStreamReader(con.getInputStream())));

			con.disconnect();
		} catch (Exception e) {
			res = null;
		}
		return res;
	}

	// Store cookie from NVR
	static void store_cookie(Context ctx, String cookie, String nvr_name) {
		File file;
		BufferedWriter bw;
		// Overwrites <nvr_name>.cookie with the single cookie string; any error is ignored.
		file = new File(ctx.getFilesDir(), nvr_name + ".cookie");
		try {
			bw = new BufferedWriter(new FileWriter(file));
			bw.write(cookie);
			bw.close();
		} catch (Exception e) {}
	}

	static boolean wifi_connected(Context context) {
		boolean retval = false;
		boolean wifi = false;
		// true only when connected (or connecting) over WIFI
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when no network is active, so the next call throws
			// and the result stays false.
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			retval = activeNetwork.isConnectedOrConnecting();

			wifi = (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
		} catch (Exception e) {}

		// Both conditions must hold, so a connected mobile network or a disconnected Wi-Fi network
		// gives false.
		if (wifi && retval)
			return true;

		return false;
	}

	/* **************************************************************************
	 * These are error and info popups.
	 */
	static void alert(Activity act, String str) {
		// Shows a one-button dialog; pressing OK only closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setMessage(str);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	static void alert_link(Activity act, String str) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		SpannableString s = new SpannableString(str);
		// Turns web URLs in the message into clickable spans.
		Linkify.addLinks(s, Linkify.WEB_URLS);
		builder.setMessage(s);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		// The message view exists only after show(), so the movement method that makes the links
		// tappable must be set afterwards.
		alert.show();
		((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod
				.getInstance());

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	static int winWidth(Display display) {
		int retval;
		// Display.getSize needs API 13 (HONEYCOMB_MR2); older devices fall back to getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			retval = size.x;
		} else {
			retval = display.getWidth(); // deprecated
		}
		return retval;
	}

	/* **************************************************************************
	 * Support classes used for ASync tasks.
	 */

	static public class Pair<F, S> {
		F first;
		S second;
	}
}
