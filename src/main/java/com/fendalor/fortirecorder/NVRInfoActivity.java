/*
 * Shows stored connection details and live system information for one NVR. onCreate hides the
 * progress bars and header, reads the NVR name from the intent and starts JsonTask, which fetches
 * the sysinfo request off the UI thread. onPostExecute reveals the header and parses the reply. It
 * fills fixed key/value rows through put_sys_info and percentage rows through put_sys_prog. Rows
 * whose key is missing or empty keep their layout defaults.
 */
package com.fendalor.fortirecorder;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

public class NVRInfoActivity extends Activity 
{
	static String nvr_name = "";
	Activity this_act = this;
		
    /**
     * params[0] is the NVR name and params[1] the request path, as passed by show_sysinfo.
     */
    final class JsonTask extends AsyncTask<String, Integer, String> 
    {				
		@Override
		protected String doInBackground(String... params) 
		{			
			return FRecUtil.do_json(((FRecApplication)this_act.getApplication()),this_act.getBaseContext(),params[0],params[1]);					
		}

		@Override
		protected void onPostExecute(String result) 
		{			
			setProgressBarIndeterminateVisibility(false);
	        TextView text = (TextView)findViewById(R.id.info_label);
	        ImageView iv = (ImageView)findViewById(R.id.label_sep);
	        text.setVisibility(View.VISIBLE);
	        iv.setVisibility(View.VISIBLE);
			if ((text != null) && (nvr_name != null))
				text.setText(nvr_name);
			// A null or empty reply leaves only the header showing.
			if ((result != null) && (result.length() != 0))
			{
		        JSONObject job;
		        try 
		        {	job = new JSONObject(result); 
	        		// Connection rows come from the locally stored NVR record and are filled
	        		// first; any exception in this block, including a parse failure, stops every
	        		// row after it.
	        		JSONObject nvrJob = FRecUtil.get_nvr(getBaseContext(), nvr_name);        		 	         
					put_sys_info(nvrJob, "username","Username",R.id.key11,R.id.val11);
					put_sys_info(nvrJob, "address","Address",R.id.key12,R.id.val12);
					put_sys_info(nvrJob, "port","Port",R.id.key13,R.id.val13);
		        	put_sys_info(job, "serial","Serial Number",R.id.key1,R.id.val1);
		        	put_sys_info(job, "uptime","Up Time",R.id.key2,R.id.val2);
		        	put_sys_info(job, "systime","System Time",R.id.key3,R.id.val3);
		        	put_sys_info(job, "firmware","Firmware",R.id.key4,R.id.val4);
		        	put_sys_prog(job, "log_disk","Log Disk",R.id.key5,R.id.progressBar5);
		        	put_sys_prog(job, "video_disk","Video Disk",R.id.key6,R.id.progressBar6);
		        	put_sys_prog(job, "cpu","CPU",R.id.key7,R.id.progressBar7);
		        	put_sys_prog(job, "memory","Memory",R.id.key8,R.id.progressBar8);
		        	put_sys_info(job, "load","Load",R.id.key9,R.id.val9);
		        	put_sys_info(job, "sessions","Sessions",R.id.key10,R.id.val10);		        	
		        } catch (Exception ex)
		        {
		        }
			}
		}    	
    }
      
    /**
     * optString turns a missing key into an empty string, so that row is skipped.
     */
    void put_sys_info(JSONObject job, String key, String display, int kid, int vid)
    {
    	String value = job.optString(key);
    	if ((value != null) && (value.length() > 0))
    	{	
    		TextView tv = (TextView)findViewById(kid);
			TextView tv2 = (TextView)findViewById(vid);
    		if ((tv != null) && (tv2 != null))
    		{
    			tv.setText(display);
    			tv2.setText(value);
    		}
    	}
    }
    
    void put_sys_info(String value, String display, int kid, int vid)
    {
    	if ((value != null) && (value.length() > 0))
    	{	
    		TextView tv = (TextView)findViewById(kid);
			TextView tv2 = (TextView)findViewById(vid);
    		if ((tv != null) && (tv2 != null))
    		{
    			tv.setText(display);
    			tv2.setText(value);
    		}
    	}
    }
    
    
    /**
     * The value must be a whole number: for a cpu value of "37" the label reads "CPU (37%)" and
     * the bar shows 37, while "37.5" makes parseInt throw; the caller's catch absorbs it and the
     * later rows are skipped.
     */
    void put_sys_prog(JSONObject job, String key, String display, int kid, int pbid)
    {
    	String value = job.optString(key);
    	if ((value != null) && (value.length() > 0))
    	{	
    		TextView tv = (TextView)findViewById(kid);
    		ProgressBar pb = (ProgressBar)findViewById(pbid);
    		if ((tv != null) && (pb != null))
    		{    			
    			tv.setText(display + " (" +  value + "%)");
    			pb.setProgress(Integer.parseInt(value));
    			pb.setVisibility(View.VISIBLE);
    		}
    	}
    }
      
    void show_sysinfo(String nvr_name) 
	{
		// Turns the title spinner on; onPostExecute turns it off when the request finishes.
		setProgressBarIndeterminateVisibility(true);
		new JsonTask().execute(nvr_name,"/api?request=FRC_Sysinfo");
	}
    
    private void hide_prog_bar(int id)
    {
		ProgressBar pb = (ProgressBar)findViewById(id);
		if (pb != null)
			pb.setVisibility(View.GONE);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // The progress window feature must be requested before setContentView, so this comes
        // first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarIndeterminateVisibility(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_nvr);
        
        // Bars stay hidden until put_sys_prog shows the ones it fills.
        hide_prog_bar(R.id.progressBar5);
		hide_prog_bar(R.id.progressBar6);
		hide_prog_bar(R.id.progressBar7);
		hide_prog_bar(R.id.progressBar8);
		
        // The header stays hidden until the reply arrives.
        TextView tv = (TextView)findViewById(R.id.info_label);
        ImageView iv = (ImageView)findViewById(R.id.label_sep);
        tv.setVisibility(View.GONE);
        iv.setVisibility(View.GONE);
        
        Intent intent = getIntent();
		// Stored statically so the task's onPostExecute can read it.
		nvr_name = intent.getStringExtra("name");
		   
		show_sysinfo(nvr_name); 
      
        setupActionBar();
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    private void setupActionBar() 
    {
    	getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.return_home, menu);
		return true;						
	}  
	

	/**
	 * Returns to the main screen, reusing an existing instance and clearing the screens above it
	 * through the CLEAR_TOP and SINGLE_TOP flags.
	 */
	private void go_home()
	{
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{		
		switch (item.getItemId()) 
		{
		case R.id.menu_home:
			go_home();
			return true;
		case android.R.id.home:
		    finish(); 
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);		
	}

	
}
