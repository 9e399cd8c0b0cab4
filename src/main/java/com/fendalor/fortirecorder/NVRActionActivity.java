/*
 * Lists the actions available for one NVR and opens the screen for the one tapped. onCreate copies
 * the NVR name, status and user type from the intent into static fields. It builds parallel static
 * lists of icon ids and label ids, leaving out info for non-admins, and binds them through
 * IconicAdapter; onResume refills the adapter's labels from action_names. The icon drawable id
 * doubles as the action key, both in the click switch and in menu_active. menu_active greys out
 * and disables actions that need the NVR to be up.
 */
package com.fendalor.fortirecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NVRActionActivity extends Activity 
{
	/**
	 * Static, so values outlive an instance; onCreate overwrites each only when the matching extra
	 * is present, so a launch without extras reuses the previous NVR.
	 */
	static String nvr_name = null;
	static String status = null;
	static String type = null;
	
	ListView lv;
	ArrayList<String> listItems;
	ArrayAdapter<String> adapter;
	boolean is_admin; 
	
	/**
	 * Parallel lists: position i holds the icon id and the label string id of one row; cleared and
	 * rebuilt on each onCreate.
	 */
	static ArrayList<Integer> actions = new ArrayList<Integer>();
	static ArrayList<Integer> action_names = new ArrayList<Integer>();
	
	/**
	 * Row adapter over listItems that adds the action icon and styles each row by whether its
	 * action is currently allowed.
	 */
	class IconicAdapter extends ArrayAdapter<String>
	{
	    IconicAdapter(Activity context)
	    {
	      super(context,R.layout.action_row, R.id.action_name, listItems);
	    }
	    
	    /**
	     * Rows reported disabled cannot be clicked, so the click listener never receives an action
	     * that menu_active rejects.
	     */
	    @Override
	    public boolean isEnabled(int position){
	    	return (menu_active(actions.get(position),status));
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {	    	    	
	      View row = super.getView(position, convertView, parent);
	      TextView action = (TextView) row.findViewById(R.id.action_name);
	      if ((position >= 0) && (position < actions.size()))
	      {
		      ImageView icon = (ImageView) row.findViewById(R.id.action_icon);
		      icon.setImageResource(actions.get(position));
	      }
	      // Inactive rows are shown grey italic; the else branch restores bold and the normal
	      // colour because recycled row views may still carry the inactive style.
	      if (!menu_active(actions.get(position),status))
	      {
			  action.setTypeface(null,Typeface.ITALIC);
			  action.setTextColor(Color.GRAY);
			  action.setEnabled(false);
	      } else 
	      {
	    	  action.setTypeface(null,Typeface.BOLD);
			  action.setTextColor(getResources().getColor(R.color.normalTextColour));
	    	  action.setEnabled(true);
	      }
	      return(row);
	    }
	} 
	
	/**
	 * Captured by the delete dialog's listeners, where this would refer to the listener.
	 */
	Activity this_act = this;

	/**
	 * When status is anything other than "up", cameras, info and notifications are off and every
	 * other action stays on. Example: status "down" leaves only edit and delete usable.
	 */
	private boolean menu_active(int action, String status)
	{
		if (!status.equals("up"))
		{
			switch (action)
			{
			case R.drawable.action_help:
			case R.drawable.alerts_and_states_warning:
			case R.drawable.device_access_video:
				return false;
			default:
				return true;
			}
		} else
			return true;		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String in_nvr = intent.getStringExtra("nvr_name");
		String in_status = intent.getStringExtra("status");
		String in_type = intent.getStringExtra("type");
		if (in_nvr != null)			
			nvr_name = in_nvr;
		if (in_status != null)
			status = in_status;
		if (in_type != null)
			type = in_type;
		// Admin is an exact, case-sensitive match on "admin".
		is_admin = type.equals("admin");
		
		setContentView(R.layout.activity_action);

		listItems = new ArrayList<String>();
		
		lv = (ListView)findViewById(R.id.action_listview);
			
		int[] _actions = new int[]
		{
				R.drawable.device_access_video,
				R.drawable.content_edit,
				R.drawable.action_help,
				R.drawable.alerts_and_states_warning,				
				R.drawable.content_discard,
		};
		
		int[] _action_names = new int[]
		{
				R.string.nvr_cameras,
				R.string.nvr_edit,
				R.string.nvr_info,
				R.string.nvr_notifications,
				R.string.nvr_delete
		};

		actions.clear();
		action_names.clear();
		
		// The info action is only offered to admin users
		for (int i=0;i<_actions.length;i++)
		{
			// Example: a non-admin gets video, edit, notifications and delete, four rows in that
			// order.
			if (is_admin || (_action_names[i] != R.string.nvr_info))
			{
				actions.add(_actions[i]);
				action_names.add(_action_names[i]);
			}
		}		
		
		 adapter = new IconicAdapter(this);

		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new OnItemClickListener() {

	  		 @Override
	  		 public void onItemClick(AdapterView<?> parent, final View view,
	  		 	int pos, long id) 
	  		 {  
	  			 // The switch keys on the icon id at pos, not the label; an id without a case does
	  			 // nothing.
	  			 if ((pos >= 0) && (pos < actions.size()))
	  			 {
	  				switch(actions.get(pos))
					{
					case R.drawable.device_access_video:
						cameras(view);
						break;
					case R.drawable.action_help:
						info(view);
						break;
					case R.drawable.content_edit:
						edit(view);
						break;
					case R.drawable.alerts_and_states_warning:
						notifications(view);
						break;
					case R.drawable.motion:
						motion_recordings(view);
						break;
					case R.drawable.content_discard:
						delete(view);
						break;
					}				 
	  			 }
	  		 }
	  	 });
		
		// The header keeps its layout text when no name is known.
		if ((nvr_name != null) && (nvr_name.length() > 0))
		{
			TextView text = (TextView)findViewById(R.id.action_nvr_name);
			if (text != null)
				text.setText("Actions : " + nvr_name);
		}
		
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	// listItems starts empty in onCreate and is filled only here, so labels are resolved from
    	// their string ids each time the screen resumes.
    	adapter.clear();
		for (int i=0;i<action_names.size();i++)
		{
			adapter.add(getString(action_names.get(i)));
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
		
	public void cancel(View view)
	{
		finish();
	}
	
	/**
	 * Opens the NVR editor in edit mode with the stored fields; if the NVR is not found or a
	 * getString throws, the remaining extras are skipped but the editor still opens.
	 */
	public void edit(View view)
	{
    	Intent intent = new Intent(this, NewNVRActivity.class);
    	intent.putExtra("type", "edit");
    	JSONObject job = FRecUtil.get_nvr(this, nvr_name);
    	if (job != null)
    	{
    	    try {
				intent.putExtra("name", job.getString("name"));
	    		intent.putExtra("address", job.getString("address"));
	    		intent.putExtra("port", job.getString("port"));
	    		intent.putExtra("username", job.getString("username"));
	    		intent.putExtra("password", job.getString("password"));
			} catch (JSONException e) {}
    	}
		startActivity(intent);
	}
	
	public void info(View view)
	{
    	Intent intent = new Intent(this, NVRInfoActivity.class);
    	JSONObject job = FRecUtil.get_nvr(this, nvr_name);
    	if (job != null)
    	{
    	    try {
				intent.putExtra("name", job.getString("name"));
			} catch (JSONException e) {}
    	}
		startActivity(intent);
	}
	
	public void notifications(View view)
	{
		Intent intent = new Intent(this,NotificationActivity.class);
		intent.putExtra("nvr_name", nvr_name);
		startActivity(intent);
	}
	
	public void motion_recordings(View view)
	{
		Intent intent = new Intent(this,PreviewActivity.class);
		intent.putExtra("nvr_name", nvr_name);
		intent.putExtra("mkey","all-motion");
		startActivity(intent);
	}
	
	public void cameras(View view)
	{		
		Intent intent = new Intent(this,CameraActivity.class);
		intent.putExtra("nvr_name", nvr_name);
		startActivity(intent);
	}
	
	/**
	 * Asks for confirmation; only OK deletes the stored NVR and closes this screen, while Cancel
	 * just dismisses the dialog.
	 */
	public void delete(View view)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this_act);
		builder.setMessage("Delete Location '" + nvr_name + "' ?");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
	           public void onClick(DialogInterface dialog, int id) 
	           {
	                dialog.cancel();
	                FRecUtil.del_nvr(this_act, nvr_name);
	                finish();
	           }
	       });
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	           }
	       });
		AlertDialog alert = builder.create();
		alert.show();	
	}
	

}
