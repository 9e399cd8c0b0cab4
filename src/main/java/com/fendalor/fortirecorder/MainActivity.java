/*
 * Shows the saved NVR entries in a list, logs in to each one with background tasks, and colours
 * each row by the result. refresh starts one login task for each shown entry and counts sent and
 * answered logins. When the last reply arrives it stops the title-bar spinner and opens any
 * pending push-notification preview. A GCM registration id is kept in preferences per app version.
 * Entries that connect before an id exists wait in connectedList until registration finishes.
 * onResume reads notification extras, refreshes and restarts an optional timer that onPause stops;
 * the options menu adds settings, new entries and backup import and export keyed by the first
 * Google account.
 */
package com.fendalor.fortirecorder;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	static final String TAG = "FortiRecorder";

	/**
	 * Static, so it outlives this activity instance. refresh and show_nvrs reload it from storage,
	 * and the click listener and IconicAdapter use it to map a row back to its JSON entry. Each
	 * entry is an object with name, address, port, username, password and an optional show flag
	 * that defaults to true.
	 */
	static JSONArray nvrs = null;  // array of the configure NVRs 
	/**
	 * The first refresh clears it, so onResume takes the full login path only once per process;
	 * later resumes log in again only to entries marked changed.
	 */
	static boolean first_time = true;  // refresh on initial app startup

	/**
	 * Backing list handed to IconicAdapter; it is changed through adapter.add and adapter.clear.
	 */
	ArrayList<String> listItems = null;  // UI list of NVRs
	ArrayAdapter<String> adapter = null;
	ListView lv = null;

	//================ gcm ================
	GoogleCloudMessaging gcm;
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	Context context;
	/**
	 * Empty means no usable registration; registerConnected checks its length to decide whether an
	 * entry must wait in connectedList.
	 */
	String regid = "";
	/**
	 * Set from the launching intent only when it came from a push notification; handleNotification
	 * consumes both values and resets them to empty.
	 */
	String notif_nvr = "";
	String notif_mkey = "";

	/**
	 * refresh resets both counters to zero and raises questions once per login task started. Each
	 * task raises answers once its reply parses. Example: three shown entries give questions 3,
	 * and the third parsed reply makes answers 3, which hides the spinner and runs
	 * handleNotification.
	 */
	int questions = 0;   // login requests sent / answered during refresh
	int answers = 0;

	/**
	 * Key for the versionCode saved next to the registration id, so getRegistrationId can discard
	 * an id saved under another build.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_REG_ID = "registration_id";

	//================ push notifications ================
	ArrayList<String> connectedList;  // NVRs connected before a registration id was available
	int m_notif_id = 999;

	/**
	 * Single-thread timer for periodic refreshes; setupRefresh replaces it and onPause shuts it
	 * down.
	 */
	ScheduledThreadPoolExecutor refresher;

	//================ import/export ================
	boolean doing_import = false;
	/**
	 * Same guard for export, cleared in ExportTask.onPostExecute or when no account is found.
	 */
	boolean doing_export = false;
	/**
	 * Reference to the activity, so inner listeners and tasks can pass it where an Activity or
	 * Context is needed.
	 */
	Activity this_act = this;

	//---------------- setupRefresh --------------------------------
	//---------------- setupRefresh --------------------------------
	private void setupRefresh()  {	
		// Stops any earlier timer first, so repeated onResume calls do not leave two schedules
		// running.
		if (refresher != null) refresher.shutdown();
		JSONObject job = FRecApplication.load_global_settings(getBaseContext());
		// A missing key gives 0 from optInt, which leaves periodic refresh off.
		int refresh_secs = job.optInt("check_notif_secs");

		if (refresh_secs != 0)  {
			refresher = new ScheduledThreadPoolExecutor(1);
			// The initial delay equals the period, so the first run comes one period after setup;
			// a value of 60 gives runs at 60 s, 120 s and so on.
			refresher.scheduleAtFixedRate(new Runnable()  {
				private Runnable update = new Runnable()  {
					public void run() { 
						refresh( true );  // inefficient as it is like a pull down refresh of the NVR locations
					}
				};
				public void run()  {
					// The timer thread must not touch the adapter or views, so the refresh is
					// posted to the UI thread.
					runOnUiThread(update);
				}
			} ,
			refresh_secs , refresh_secs, TimeUnit.SECONDS);
		}
	}
	//---------------- onResume --------------------------------
	//---------------- onResume --------------------------------
	@SuppressLint("TrulyRandom")
	@Override
	protected void onResume() {
		super.onResume();  
		Intent i = getIntent();

		// Only intents flagged as coming from a push notification supply the NVR name and mkey
		// that handleNotification later opens in PreviewActivity.
		if (i.getBooleanExtra("from_push_notification", false))  {
			notif_nvr = i.getStringExtra("nvr_name");
			notif_mkey = i.getStringExtra("mkey");
		}

		// On later resumes the notification is handled at once if its entry is already up. On
		// first start it waits for the login replies inside the refresh callbacks.
		if (! first_time) {
			//-------- only re-login to changed NVRs
			refresh(false);
			handleNotification();
		} else {
			//-------- first start: set up https and log in to every NVR
			FRecUtil.setup_https();
			refresh(true);
		}
		if (FRecApplication.CHECK_NOTIFICATIONS) 
			setupRefresh();
		checkPlayServices();

	}

	// The timer would go on logging in with the screen gone; onResume sets it up again.
	@Override
	protected void onPause() {
		super.onPause();
		if (refresher != null) refresher.shutdown();
	}

	//---------------- onCreate --------------------------------
	//---------------- onCreate --------------------------------

	protected void onCreate(Bundle b)  {
		context = getApplicationContext();

		// requestWindowFeature must come before setContentView; it enables the title-bar spinner
		// that refresh and the import and export tasks toggle.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(false);
		super.onCreate(b);
		setContentView(R.layout.activity_main);
		setTitle("");

		listItems = new ArrayList<String>();  // UI listbox
		connectedList = new ArrayList<String>();

		lv = (ListView) findViewById(R.id.nvr_listview);
		adapter = new IconicAdapter(this);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only whether any entry is shown matters here, so the loop stops at the first
				// one.
				int shown = 0;  // check if there is at least one shown ...

				if (nvrs != null)  {
					try  {
						for (int i=0; i<nvrs.length(); i++) {
							JSONObject job = nvrs.getJSONObject(i);	
							if (job.optBoolean("show", true))  {
								shown++;
								break;
							}
						}
					} catch (Exception e)  {}
				}

				// With no entries the single row is the no-NVRs message, so a tap opens the
				// new-NVR screen. With all entries hidden it is the no-NVRs-shown message, so a
				// tap opens global settings.
				if (nvrs == null || nvrs.length() == 0)
					newNVR();
				else if (shown == 0)  {
					global_settings();
				} else {
					// The row text is the name added by refresh or show_nvrs. The loop looks up
					// the entry by it, makes that entry the current NVR and passes its name,
					// status and type to NVRActionActivity.
					String item    = (String) parent.getItemAtPosition(position);

					Intent intent = new Intent(this_act, NVRActionActivity.class);
					
					if (nvrs != null)  {
						try  {
							for (int i=0; i<nvrs.length(); i++) {
								JSONObject job = nvrs.getJSONObject(i);	
								if (job.get("name") == item)  {
									FRecApplication.setCurrentNVR(job);
									String nvr_name = job.getString("name");
									intent.putExtra("nvr_name", nvr_name);

									intent.putExtra("status", FRecApplication.get_nvr_status(nvr_name));
									intent.putExtra("type", FRecApplication.get_nvr_type(nvr_name));
									break;
								}
							}
						} catch (Exception e)  {}
					}
					// Started even when no entry matched, in which case the intent carries no
					// extras.
					startActivity(intent);
				}
			}
		});

		//================ gcm ================
		//================ gcm ================
		if (checkPlayServices())  {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(getApplicationContext());
			if (regid.isEmpty())
				registerInBackground();
			else
				Log.i(TAG, "regid was already stored.");
			Log.e("regid",regid);
		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}

	//================ gcm ================
	//================ gcm ================
	private boolean checkPlayServices() {
		// Any code other than SUCCESS, including ones the user could resolve, gives false without
		// prompting the user.
		int resultCode =
				GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			return false;
		}
		return true;
	}


	/**
	 * Saves the id with the current versionCode in this activity's private preferences; commit
	 * writes synchronously, which is fine here because the caller runs on a worker thread.
	 */
	private void storeRegistrationId(Context context, String regId)  {
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}


	/**
	 * Returns the saved id, or an empty string when none is saved or it was saved under another
	 * versionCode. The MIN_VALUE default makes a missing version count as a mismatch.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}


	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;
					Log.e("reg msg", msg);

					// Persist the regID - no need to register again.
					storeRegistrationId(context, regid);
					int num = connectedList.size();

					// register with the NVRs that connected before the regid was known
					for (int i=0; i<num; i++)  {
						String nvr = connectedList.get(i);
						registerConnected(nvr);
					}
					connectedList.clear();
					
				} catch (Exception ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.i(TAG, msg + "\n");
			}
		}.execute(null, null, null);
	}
	
	
	//---------------- check_for_backup_cfg  --------------------------------
	//---------------- check_for_backup_cfg  --------------------------------
	private void check_for_backup_cfg()  {

		if (doing_import) return; 
		doing_import = true;

		if (! FRecApplication.FREC_DEBUG) return;  // disabled

		AccountManager accountManager = AccountManager.get(this); 
		// The first Google account's name is the backup key for both import and export.
		Account[] accounts = accountManager.getAccountsByType("com.google"); 
		if (accounts.length > 0) {
			setProgressBarIndeterminateVisibility(true);
			// Fetches the backup on a worker thread through backup_cfg with import mode true.
			// onPostExecute URL-decodes and unscrambles the text into back_nvrs, then asks the
			// user before importing.
			final class ImportTask extends AsyncTask<String,Integer,String> {
				JSONArray back_nvrs;

				void confirm(Activity act, String msg)  {
					AlertDialog.Builder builder = new AlertDialog.Builder( act );
					builder.setMessage(msg);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) { 
							dialog.cancel();
							// Adds each backed-up entry whose name is non-empty and not already
							// defined, copying name, address, port, username and password in that
							// order. A full refresh follows only if at least one entry was added,
							// so new entries get listed and logged in.
							int added = 0;
							for (int i=0; i<back_nvrs.length(); i++)  {
								JSONObject job = back_nvrs.optJSONObject(i);
								if (job != null) {
									String[] vals = new String[5];
									final String[] flds = new String[] { "name", "address", "port", "username", "password" };
									for (int j=0; j<flds.length; j++)  {
										// optString returns an empty string for a missing field,
										// so vals never holds null.
										String fld = job.optString(flds[j]);
										if (fld != null)
											vals[j] = fld;
										else
											vals[j] = "";
									}
									if (vals[0].length() > 0 && ! FRecUtil.exists_nvr(getBaseContext(), vals[0]))  {
										FRecUtil.add_nvr(this_act,  vals[0], vals[1], vals[2], vals[3], vals[4]);
										added++;
									}
								}
							}
							if (added > 0)  // refresh the listbox
								refresh(true);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) 
						{ dialog.cancel(); } });

					AlertDialog alert = builder.create();
					alert.show();
				}
				protected String doInBackground(String... x) {
					return FRecUtil.backup_cfg(x[0], x[1], true);
				}
				protected void onPostExecute(String cfg) {

					boolean found_imports = false;

					// Cleared before parsing, so an empty or unreadable backup still allows a new
					// import.
					doing_import = false;
					setProgressBarIndeterminateVisibility(false);

					if (cfg != null && cfg.length() > 0) {
						try {
							cfg = URLDecoder.decode(cfg, "utf-8");
							cfg = FRecUtil.json_unscramble(cfg);
							back_nvrs = new JSONArray(cfg);
							if (back_nvrs.length() > 0) {
								found_imports = true;
								confirm(this_act, "Found config for " + back_nvrs.length() + " backed up Locations. Import?");
							}
						} catch (Exception e)  {}
					}

					// Also reached when decoding or JSON parsing threw, because found_imports is
					// set only after a non-empty array is built.
					if (! found_imports)
						FRecUtil.alert(this_act, "No backed up configuration found.");
				}
			}
			// The account name and an empty payload reach doInBackground as x[0] and x[1].
			FRecUtil.startMyTask(new ImportTask(), accounts[0].name, "");
		} else {
			doing_import = false;
			FRecUtil.alert(this_act, "Could not find a google account for import.");
		}
	}

	//---------------- put_backup_cfg  --------------------------------
	//---------------- put_backup_cfg  --------------------------------
	private void put_backup_cfg()  {
		if (doing_export) return; 
		doing_export = true;

		if (! FRecApplication.FREC_DEBUG) return;  // disabled

		AccountManager accountManager = AccountManager.get(this); 
		Account[] accounts = accountManager.getAccountsByType("com.google"); 
		if (accounts.length > 0) {
			setProgressBarIndeterminateVisibility(true);
			// Uploads the stored configuration through backup_cfg with import mode false. A reply
			// starting with "Success" is reported as a backup; a null or other reply is reported
			// as a failure.
			final class ExportTask extends AsyncTask<String,Integer,String> {
				protected String doInBackground(String... x) {
					return FRecUtil.backup_cfg(x[0], x[1], false);
				}
				protected void onPostExecute(String msg) {
					doing_export = false;
					setProgressBarIndeterminateVisibility(false);
					if (msg != null && msg.startsWith("Success")) {
						FRecUtil.alert(this_act, "Successfully backed up configuration.");
					} else {
						FRecUtil.alert(this_act, "Failed backing up configuration.");
					}
				}
			}
			// Sends the raw stored string, not the parsed nvrs array.
			FRecUtil.startMyTask(new ExportTask(), accounts[0].name, FRecUtil.load_raw_nvrs(getBaseContext()));
		} else {
			doing_export = false;
			FRecUtil.alert(this_act, "Could not find a google account for export.");
		}
	}

	//----------------------------------------------------------------
	private boolean registerConnected(String nvr)  {
		// Without a registration id nothing is sent and false tells the caller to queue the entry
		// in connectedList; otherwise the upload runs in a SendRegTask.
		if (regid.length() == 0)  {
			Log.i(TAG, "registerConnected: no regid yet.");
			return false;
		}

		Log.i(TAG, "sendReg to: " + nvr);
		sendRegistrationIdToBackend(nvr, regid);
		return true;

	}
	//----------------------------------------------------------------
	public void refresh(boolean full_refresh)   {

		// Rebuilds the list from storage. With full_refresh, every shown entry gets a login;
		// without it, only the entry at app.changed_nvr or one flagged changed does. Every shown
		// name is added to the list whether or not it logs in again.
		adapter.clear();

		// Reloaded on each call, so edits made in other activities show up.
		nvrs = FRecUtil.load_nvrs(getBaseContext());

		if ( first_time ) 
			first_time = false;

		if (nvrs != null && nvrs.length() != 0)  {
			int shown = 0;

			try {
				questions = 0;
				answers = 0;
				setProgressBarIndeterminateVisibility(true);

				for (int i=0; i<nvrs.length(); i++) {
					JSONObject job = nvrs.getJSONObject(i);					
					String name;

					try  {
						name = job.getString("name");
						FRecApplication app = (FRecApplication) this_act.getApplication();

						if (full_refresh)  {
							// Every entry, shown or hidden, gets "connecting ..." as its result
							// before any login starts.
							FRecApplication.set_nvr_con_result( name, "connecting ..." );
							if (job.optBoolean("show", true)) {
								shown++;
								questions++;
								// Runs do_login on a worker thread with the entry name and its
								// array index as text. The reply's position field is parsed back
								// as that index, which finds the entry the result belongs to.
								final class LoginTask extends AsyncTask<String,Integer,String> {
									protected String doInBackground(String... args) {
										// Status becomes down before the login, so the row is not
										// drawn as up until a reply says connected.
										FRecApplication.set_nvr_status( args[0], "down" );
										return FRecUtil.do_login(this_act.getBaseContext(), args[0], args[1]);
									}
									protected void onPostExecute(String json_str) {
										JSONObject glob_set = FRecApplication.load_global_settings(getBaseContext());
										try {
											JSONObject job = new JSONObject( json_str );

											// Counted only after the reply parses as JSON; the
											// spinner and the pending preview wait until answers
											// reaches questions.
											answers++;
											String res = job.optString("status");
											String num = job.optString("position");
											int new_notif = job.optInt("new_notif", -1);
											int tot_notif = job.optInt("tot_notif", -1);

											if (res.length() > 0)  {
												try  {
													// Looks up the entry by the index echoed in the
													// reply, against the nvrs array as it is when the
													// reply arrives.
													int pos = Integer.parseInt( num );
													
													job = nvrs.getJSONObject(pos);
													String name = job.getString("name");

													FRecApplication.set_nvr_con_result(name, res);
													// A connected entry is marked up and sent the
													// registration id, or queued in connectedList while
													// no id exists.
													if (res.equals("connected")) {
														FRecApplication.set_nvr_status(name, "up");
														if (! registerConnected(name))
															connectedList.add(name);
													}
													// Both counters must be present. The hook runs only
													// when new_notif exceeds the stored old_notif (0 if
													// missing) and the android_notifications setting is
													// positive; old_notif 2 and new_notif 5 qualify.
													if (new_notif != -1 && tot_notif != -1)  {
														int prev_notif = job.optInt("old_notif", 0);
														if (prev_notif < new_notif)
															if (glob_set.optInt("android_notifications") > 0)
																android_notification();
													}
												} catch (Exception e)  {}
											}

											// The spinner is hidden and the pending preview tried
											// only after the last outstanding reply, so the
											// notified entry has had its chance to come up.
											if (answers >= questions)  {
												setProgressBarIndeterminateVisibility(false);
												handleNotification();
											}
											// Redraws after each reply so rows pick up the new
											// status and connection result.
											show_nvrs();  // redraw the list with the new status

										} catch (Exception e)  {}
									}
								}

								FRecUtil.startMyTask(new LoginTask(), name, Integer.toString( i ));
							}
						} else if (app.changed_nvr == i || FRecApplication.get_nvr_changed( name ) ) {
							app.changed_nvr = -1;
							FRecApplication.set_nvr_changed( name,false );
							FRecApplication.set_nvr_con_result( name,"connecting ..." );
							if (job.optBoolean("show", true)) {
								shown++;
								questions++;
								// Handles its reply the same way LoginTask does.
								final class ChangedLoginTask extends AsyncTask<String,Integer,String> {
									protected String doInBackground(String... args) {
										FRecApplication.set_nvr_status( args[0], "down" );
										return FRecUtil.do_login(this_act.getBaseContext(), args[0], args[1]);
									}
									protected void onPostExecute(String json_str) {
										JSONObject glob_set = FRecApplication.load_global_settings(getBaseContext());
										try {
											JSONObject job = new JSONObject( json_str );

											answers++;
											String res = job.optString("status");
											String num = job.optString("position");
											int new_notif = job.optInt("new_notif", -1);
											int tot_notif = job.optInt("tot_notif", -1);

											if (res.length() > 0)  {
												try  {
													int pos = Integer.parseInt( num );

													job = nvrs.getJSONObject(pos);
													String name = job.getString("name");

													FRecApplication.set_nvr_con_result(name, res);
													if (res.equals("connected")) {
														FRecApplication.set_nvr_status(name, "up");
														if (! registerConnected(name))
															connectedList.add(name);
													}
													if (new_notif != -1 && tot_notif != -1)  {
														int prev_notif = job.optInt("old_notif", 0);
														if (prev_notif < new_notif)
															if (glob_set.optInt("android_notifications") > 0)
																android_notification();
													}
												} catch (Exception e)  {}
											}

											if (answers >= questions)  {
												setProgressBarIndeterminateVisibility(false);
												handleNotification();
											}
											show_nvrs();
										} catch (Exception e)  {}
									}
								}
								FRecUtil.startMyTask(new ChangedLoginTask(), name, Integer.toString( i ));
							}

						}

						// Hidden entries stay in nvrs but get no row; IconicAdapter skips them the
						// same way when matching rows to entries.
						if (job.optBoolean("show", true)) {
							shown++;
							adapter.add( name );
						}
					} catch (JSONException e) {}
				}
			} catch (JSONException e) {}
			// When every entry is hidden, a single message row stands in; IconicAdapter recognises
			// its text and hides the icon and address.
			if (shown == 0)  {
				String msg = getString(R.string.no_nvrs_shown);
				adapter.add( msg );
			}
		} else {
			String msg = getString(R.string.no_nvrs_defined);
			adapter.add( msg );
			setProgressBarIndeterminateVisibility(false);
		}

		if (nvrs != null && nvrs.length() > 0)
			lv.invalidate();
		
		// Hides the spinner when no login was started or all have already answered; otherwise the
		// last reply hides it.
		if ( questions == 0 || questions == answers )
			setProgressBarIndeterminateVisibility(false);
	}


	//----------------------------------------------------------------
	//---------------- android_notification ---------------------------
	//----------------------------------------------------------------
	protected void android_notification() {
		// currently does nothing
	}
	
	
	//----------------------------------------------------------------
	//---------------- handleNotification ----------------------------
	//----------------------------------------------------------------
	private void handleNotification()  {

		// Opens PreviewActivity only when the notified entry's status is up. Either way the
		// pending values and intent extras are cleared, so the preview does not reopen on the next
		// resume. The notification flag stays, so a later resume reads null, which the null check
		// covers.
		if (notif_nvr != null && ! notif_nvr.isEmpty())  {
			if (FRecApplication.get_nvr_status(notif_nvr).equals("up"))  {
				Intent intent = new Intent(this, PreviewActivity.class);
				intent.putExtra("nvr_name", notif_nvr);
				intent.putExtra("mkey", notif_mkey);		
				startActivity(intent);
			}
			notif_nvr = "";
			notif_mkey = "";
			getIntent().removeExtra("nvr_name");
			getIntent().removeExtra("mkey");
		}
	}

	//----------------------------------------------------------------
	public void show_nvrs()   {

		// Unlike refresh, it starts no logins and adds no message row when all entries are hidden.
		adapter.clear();

		nvrs = FRecUtil.load_nvrs(getBaseContext());
		if (nvrs != null && nvrs.length() != 0)  {
			try {
				for (int i=0; i<nvrs.length(); i++) {
					JSONObject job = nvrs.getJSONObject(i);					
					String name;
					try  {
						name = job.getString("name");
						if (job.optBoolean("show", true)) {
							adapter.add( name );
						}
					} catch (JSONException e) {}
				}
			} catch (JSONException e) {}
		} else {
			String msg = getString(R.string.no_nvrs_defined);
			adapter.add( msg );
		}
		lv.invalidate();
	}

	//------------------------------------
	//---------------- onCreateOptionsMenu
	//------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// The import and export entry is hidden unless the debug flag is set.
		if (! FRecApplication.FREC_DEBUG)  {
			MenuItem menu_import = menu.findItem(R.id.import_settings);
			menu_import.setVisible(false);
		}
		return true;
	}

	
	//----------------------------------------------------------------
	//------- global_settings
	//----------------------------------------------------------------
	void global_settings()  {
		Intent intent = new Intent(this, GlobalSettingsActivity.class);
		startActivity(intent);
	}

	/**
	 * Offers import from the backup or export to it; export is refused when nvrs is empty or not
	 * loaded.
	 */
	private void choose_import(Activity act)  {
		AlertDialog.Builder builder = new AlertDialog.Builder( act );

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) { dialog.cancel(); } });

		builder.setNeutralButton("Import", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) { 
				dialog.cancel();
				check_for_backup_cfg();
			}
		});

		builder.setPositiveButton("Export", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) { 
				dialog.cancel();
				if (nvrs == null || nvrs.length() == 0)  {
					FRecUtil.alert(this_act, "No Locations to export.");
				} else {
					put_backup_cfg();
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.do_refresh:
			refresh(true);  // full refresh
			return true;
		case R.id.global_settings:
			global_settings();
			return true;
		case R.id.notifications:
			Intent intent = new Intent(this, NotificationActivity.class);
			// Passes "-all-" in place of a single entry name.
			intent.putExtra("nvr_name", "-all-");
			startActivity(intent);
			return true;
		case R.id.add_nvr:
			newNVR(); 
			return true;
		case R.id.about:
			// A failed version lookup leaves the about text with an empty version.
			String vname = "";
			try  {
				vname = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (Exception e) {}
			FRecUtil.alert_link( this_act, "FortiRecorder : " + vname + "\n\nEnd User License Agreement :\nhttp://vendor.example/doc/legal/EULA.pdf" );
			return true;
		case R.id.import_settings:
			choose_import(this_act);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	//--------------------------------
	//------------------ newNVR ------
	//--------------------------------
	public void newNVR()  {
		Intent intent = new Intent(this, NewNVRActivity.class);
		intent.putExtra("type", "new");
		startActivity(intent);
	}

	//================ gcm ================
	//================ gcm ================

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}


	/**
	 * The context argument is not used; the preferences come from this activity, under the simple
	 * class name.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}


	//------------- registration token upload -------------------
	final class SendRegTask extends AsyncTask<String,Integer,String> {
		protected String doInBackground(String... p) {
			send_reg( p[0], p[1] );
			return "";
		}
	}

	private void sendRegistrationIdToBackend(String nvr_name, String reg) {
		FRecUtil.startMyTask(new SendRegTask(), nvr_name, reg);
	}


	private void send_reg(String nvr_name, String reg) {
		try  {

			// Builds an FRC_SetDeviceToken query with type 1, the device model as name and the
			// build serial as uuid. It adds the entry name and the token, each URL-encoded as
			// UTF-8.
			String req = "/api?"
					+ "request=FRC_SetDeviceToken"
					+ "&type=1" // ANDROID
					+ "&name=" + URLEncoder.encode(android.os.Build.MODEL, "UTF-8")
					+ "&uuid=" + URLEncoder.encode(android.os.Build.SERIAL, "UTF-8")
					+ "&nvr_name=" + URLEncoder.encode(nvr_name, "UTF-8")
					+ "&token=" + URLEncoder.encode(reg, "UTF-8")
					;

			Log.i(TAG, req);

			// Sends the query to the named entry through do_json; the reply is only logged, with
			// "no response" for null.
			String res = FRecUtil.do_json((FRecApplication) this_act.getApplication(), getBaseContext(), nvr_name, req);
			if (res == null)
				res = "no response";

			Log.i(TAG, res);

		} catch (UnsupportedEncodingException e) {}
	}

	//============= ICONIC ADAPTER class ===============
	//============= ICONIC ADAPTER class ===============

	class IconicAdapter extends ArrayAdapter<String> {
		IconicAdapter(Activity c) {
			super(c, R.layout.nvr_row, R.id.row_nvr_name, listItems);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row=super.getView(position, convertView, parent);
			ImageView icon=(ImageView)row.findViewById(R.id.icon);
			TextView addr=(TextView)row.findViewById(R.id.row_nvr_address);

			// With no entries the only row is the no-NVRs message, so the icon and address are
			// hidden.
			if (nvrs == null || nvrs.length() == 0)  {
				icon.setVisibility(View.GONE);
				addr.setVisibility(View.GONE);
			} else {

				TextView nm=(TextView)row.findViewById(R.id.row_nvr_name);
				String no_nvrs = getString(R.string.no_nvrs_shown);

				// The all-hidden message row is recognised by comparing its text.
				if (no_nvrs.equals(nm.getText().toString()))  {
					icon.setVisibility(View.GONE);
					addr.setVisibility(View.GONE);
				} else {
					icon.setVisibility(View.VISIBLE);
					addr.setVisibility(View.VISIBLE);
					icon.setImageResource(R.drawable.and_location);
					// Each real row starts in the read colour and switches to normal only when its
					// entry's status is up; the reset matters because row views are recycled.
					nm.setTextColor(getResources().getColor(R.color.notificationReadText));
				}
				JSONObject job = null;
				int shown = 0;
				int i = 0;

				try  {
					String nvr_name = new String();
					// find the position-th shown NVR
					for (i=0; i<nvrs.length(); i++) {
						job = (JSONObject) nvrs.get(i);					
						if (! job.optBoolean("show", true)) 
							job = null;
						else {
							if (shown == position)
								break;
							shown++;
						}
					}
					if (job != null)  {
						nvr_name = job.optString("name");
						String con_res = FRecApplication.get_nvr_con_result(nvr_name);
						// Appends the connection result in brackets unless it is empty or
						// "connected"; "connecting ..." gives "user@host (connecting ...)".
						if (con_res.length() > 0 && ! con_res.equals("connected"))
							con_res = " (" + con_res + ")";
						else
							con_res = "";
						// Port 443 is left out of the address line; port 8443 shows as
						// user@host:8443.
						if (!job.getString("port").equals("443"))
							addr.setText(job.getString("username") + "@" + job.getString("address") + ":" + job.getString("port") + con_res);
						else
							addr.setText(job.getString("username") + "@" + job.getString("address") + con_res);

						if (FRecApplication.get_nvr_status(nvr_name).equals("up"))
							nm.setTextColor(getResources().getColor(R.color.notificationNormalText));
					}
				} catch (JSONException e) {}
			}
			return row;
		}
	}
}
