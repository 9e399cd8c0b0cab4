/*
 * Lists one checkbox for each saved NVR whose show flag is true, checked when its include flag is
 * true; both flags default to true when absent. Each tap writes the new include value into this
 * activity's copy of the list, saves the whole list through FRecUtil.save_nvrs and sets
 * FRecApplication.notif_filter_changed. The checkbox array is indexed by list position, so each
 * click maps back to its entry.
 */
package com.fendalor.fortirecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterActivity extends Activity {
	LayoutInflater m_inflater;

	CheckBox[] cb_arr;

	JSONArray nvrs = new JSONArray();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_inflater = (LayoutInflater) getBaseContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		setContentView(R.layout.filter);

		LinearLayout lay = (LinearLayout) findViewById(R.id.show_nvr_box);

		nvrs = FRecUtil.load_nvrs(getBaseContext());

		// Sized to the whole list so that indices match list positions; slots for hidden or
		// non-object entries stay null.
		cb_arr = new CheckBox[nvrs.length()];

		for (int i = 0; i < nvrs.length(); i++) {
			JSONObject job = nvrs.optJSONObject(i);
			if (job != null) {
				if (job.optBoolean("show", true)) {
					add_nvr(i, job.optString("name"), lay, job.optBoolean("include", true));
				}
			}
		}
	}

	private void add_nvr(int idx, String nvr, LinearLayout lay, boolean show) {
		ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		cb_arr[idx] = (CheckBox) m_inflater.inflate(R.layout.checkbox, lay, false);
		cb_arr[idx].setLayoutParams(lparams);
		cb_arr[idx].setText(nvr);

		if (show)
			cb_arr[idx].setChecked(true);

		final int i = idx;
		cb_arr[idx].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				if (cb.isChecked()) {
					nvr_show(i, true);
				} else {
					nvr_show(i, false);
				}
			}
		});
		lay.addView(cb_arr[idx]);
	}

	// set an nvr's "include" flag and save the nvr list
	private void nvr_show(int i, boolean show) {
		// Set before the save, so it is raised even when the steps below fail.
		FRecApplication.notif_filter_changed = true;

		try {
			JSONObject job = nvrs.optJSONObject(i);
			// If the element at i is not an object, job is null, put throws, and the method ends
			// without saving.
			job.put("include", show);
			nvrs.put(i, job);
			// Saves the copy loaded in onCreate, replacing whatever the file held.
			FRecUtil.save_nvrs(getBaseContext(), nvrs);

		} catch (Exception e) {
			return;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.return_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_home:
				Intent intent = new Intent(this, MainActivity.class);
				// CLEAR_TOP together with SINGLE_TOP returns to an existing MainActivity, closing
				// the activities above it instead of starting a new instance.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				break;
			default:
				retval = super.onOptionsItemSelected(item);
				break;
		}
		return retval;
	}
}
