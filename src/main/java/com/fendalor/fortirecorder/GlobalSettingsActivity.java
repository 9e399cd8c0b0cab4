/*
 * Shows and edits app-wide settings and the per-NVR visibility list. onCreate loads the global
 * settings, sets the layout's radio group and checkboxes from them, then attaches listeners. The
 * video transport radio and the wifi-only checkbox write changes straight back through set_param.
 * It then loads the NVR list into nvrs and builds one checkbox per entry. Each click goes through
 * nvr_show, which updates that entry's show flag and saves the whole list.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalSettingsActivity extends Activity 
{
	CheckBox[] cb_arr;
	LayoutInflater m_inflater;
	/**
	 * NVR list as loaded in onCreate; entry i matches checkbox cb_arr[i], and nvr_show writes
	 * edits back here before saving.
	 */
	JSONArray nvrs = new JSONArray();
	
	/**
	 * Sets the show flag on entry idx, reports the change under that NVR's name, puts the object
	 * back at the same index and saves the full array; exceptions are dropped.
	 */
	private void nvr_show(int idx, boolean show)
	{
		try {
			JSONObject job = nvrs.optJSONObject(idx);
			job.put("show", show);
			if (show)
				FRecApplication.set_nvr_changed(job.optString("name"), true);
			else
				FRecApplication.set_nvr_changed(job.optString("name"), false);
			nvrs.put(idx,job);
			FRecUtil.save_nvrs(getBaseContext(), nvrs);
		} catch (Exception ex) {}		
	}
	
	/**
	 * idx is final because the click listener captures it; cb_arr must already be sized to cover
	 * idx.
	 */
	private void add_nvr(final int idx, String nvr, LinearLayout lay, boolean show) 
	{
		ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,	ViewGroup.LayoutParams.WRAP_CONTENT);
		// Inflated with attachToRoot false, so addView below does the attaching.
		cb_arr[idx] = (CheckBox)m_inflater.inflate(R.layout.checkbox, lay, false);
		cb_arr[idx].setLayoutParams(lparams);
		cb_arr[idx].setText(nvr);
		if (show)
			cb_arr[idx].setChecked(true);
		cb_arr[idx].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((CheckBox)v).isChecked())
					nvr_show(idx, true);
				else
					nvr_show(idx, false);
			}
		});
		lay.addView(cb_arr[idx]);
	}
	
	/**
	 * Updates one key in the shared global settings object, then persists the whole object.
	 */
	private void set_param(String key, int val)
	{
		try {
			FRecApplication.global_settings.put(key,val);
			FRecApplication.save_global_settings(getBaseContext());
		} catch (Exception ex) {}
	}
	
	public void addRadioListener() 
	{
		RadioGroup radioVideo = (RadioGroup) findViewById(R.id.radioVideo);
		// Registered only after onCreate has restored the TCP button, so that restore does not
		// call set_param; any checked id other than radioTCP stores 0.
		radioVideo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radioTCP)
					set_param("tcp_video",1);
				else
					set_param("tcp_video",0);				
			}
		});
	}	
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        m_inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        setContentView(R.layout.global_settings);
        
        JSONObject settings = FRecApplication.load_global_settings(getBaseContext());
        
        // A missing key reads as 0; only exactly 1 selects TCP, otherwise the layout's default
        // selection stays.
        if (settings.optInt("tcp_video",0) == 1)
        {
        	RadioButton rb = (RadioButton) findViewById(R.id.radioTCP);
        	rb.setChecked(true);
        }
        addRadioListener();        
        
        LinearLayout lay = (LinearLayout)findViewById(R.id.show_nvr_box);
        final CheckBox cb = (CheckBox)findViewById(R.id.notif_check);
        final EditText et = (EditText)findViewById(R.id.check_notif_secs);
		// optInt without a default yields 0 for a missing key, leaving the checkbox clear and the
		// seconds box disabled.
		if (settings.optInt("check_notif") > 0)
		{
			cb.setChecked(true);
			et.setEnabled(true);
		} else
			et.setEnabled(false);
        cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
		        if (((CheckBox)v).isChecked())
		        	et.setEnabled(true);
		        else
		        	et.setEnabled(false);
			}
		});
        CheckBox ancb = (CheckBox)findViewById(R.id.android_notifications);
		if (settings.optInt("android_notifications") > 0)
			ancb.setChecked(true);

        CheckBox vcb = (CheckBox)findViewById(R.id.video_wifi_only);
		if (settings.optInt("video_wifi_only") > 0)
			vcb.setChecked(true);
        vcb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (((CheckBox)v).isChecked())
					set_param("video_wifi_only",1);
				else
					set_param("video_wifi_only",0);
			}
		});
        
        // These controls are hidden, though their saved values were still applied above.
        TableRow tr_check_for_notifications = (TableRow)findViewById(R.id.check_for_notifications);
        tr_check_for_notifications.setVisibility(View.GONE);
		ancb.setVisibility(View.GONE);
		// A missing key becomes the text "0", which is non-empty, so set_editbox writes it.
		set_editbox(""+settings.optInt("check_notif_secs"), R.id.check_notif_secs);
		
		nvrs = FRecUtil.load_nvrs(getBaseContext());
        // Sized to the full list length; positions whose entry is not a JSON object get no
        // checkbox and stay null.
        cb_arr = new CheckBox[nvrs.length()];
        for (int i=0;i<nvrs.length();i++)
        {
        	JSONObject job = nvrs.optJSONObject(i);
        	if (job != null)
            	add_nvr(i, job.optString("name"), lay, job.optBoolean("show",true));
        }

        
        
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.return_home, menu);
		return true;						
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{		
		switch (item.getItemId()) 
		{
		case R.id.menu_home:
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			return true;
		case android.R.id.home:
		    finish(); 
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);		
	}
		
	/**
	 * Leaves the box untouched for a null or empty string, or when the id finds no view.
	 */
	void set_editbox(String str, int edit_id)
	{	    	
		EditText et = (EditText)findViewById(edit_id);
		if ((str != null) && (str.length() > 0) && (et != null))
			et.setText(str);
	}

	
}
