/*
 * Shows a five-field form for one location and stores it through FRecUtil. Without an "edit" type
 * it stores a new entry; with one, it replaces the entry named by the "name" extra. onCreate fills
 * the form from the extras and wires the button to save. save checks the fields, writes the list
 * and returns to the list screen.
 */
package com.fendalor.fortirecorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Add and edit screen of one location. Type "new" adds a location, type "edit" replaces the
 * stored location named by the "name" extra, at its row.
 */
public class NewNVRActivity extends Activity 
{
	/**
	 * Stays "new" when the intent has no type extra, and any value other than "edit" also saves as
	 * a new location.
	 */
	String type = "new";
	/**
	 * The name the location had when the form opened; save uses it to find the row to replace and
	 * to let an unchanged name pass the duplicate check.
	 */
	String old_name = "";
	Activity this_act = this;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_nvr);

		Intent intent = getIntent();
		if (intent.getStringExtra("type") != null)
			type = intent.getStringExtra("type");
		if (type.equals("edit"))
		{
			old_name = intent.getStringExtra("name");
			set_field(R.id.nvr_name, old_name);
			set_field(R.id.nvr_address, intent.getStringExtra("address"));
			set_field(R.id.nvr_port, intent.getStringExtra("port"));
			set_field(R.id.nvr_username, intent.getStringExtra("username"));
			set_field(R.id.nvr_password, intent.getStringExtra("password"));
		}

		Button save = (Button)findViewById(R.id.nvr_save);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	void set_field(int id, String value)
	{
		// An absent extra leaves the field as the layout set it.
		if (value != null)
			((EditText)findViewById(id)).setText(value);
	}

	String get_field(int id)
	{
		return ((EditText)findViewById(id)).getText().toString();
	}

	/**
	 * Nothing is stored when name, address or port is empty, or when the name belongs to another
	 * location. After saving, the list logs the changed location in.
	 */
	void save()
	{
		String name = get_field(R.id.nvr_name);
		String address = get_field(R.id.nvr_address);
		String port = get_field(R.id.nvr_port);
		String username = get_field(R.id.nvr_username);
		String password = get_field(R.id.nvr_password);
		boolean editing = type.equals("edit");

		if (name.length() == 0 || address.length() == 0 || port.length() == 0)
		{
			FRecUtil.alert(this_act, "Name, address and port are needed.");
			return;
		}
		// The check is skipped only when editing with the name unchanged, so an edit may keep its
		// own name but not take another stored one.
		if ((!editing || !name.equals(old_name)) && FRecUtil.exists_nvr(getBaseContext(), name))
		{
			FRecUtil.alert(this_act, "A Location named '" + name + "' exists already.");
			return;
		}

		if (editing)
			FRecUtil.replace_nvr(this_act, name, address, port, username, password, nvr_row(old_name));
		else
			FRecUtil.add_nvr(this_act, name, address, port, username, password);

		Intent intent = new Intent(this, MainActivity.class);
		// Brings the existing list to the front instead of stacking a second one over the form.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Index of the first stored location with this name, or -1 when the list cannot be loaded or
	 * holds no such name.
	 */
	int nvr_row(String name)
	{
		JSONArray nvrs = FRecUtil.load_nvrs(getBaseContext());
		for (int i = 0; nvrs != null && i < nvrs.length(); i++)
		{
			JSONObject job = nvrs.optJSONObject(i);
			if (job != null && job.optString("name").equals(name))
				return i;
		}
		return -1;
	}
}
