/*
 * Shows the snapshot times of one recorder notification as a list, each row with its downloaded
 * image, and plays the matching clip through a local stream proxy when a row is tapped. When the
 * activity is started with an "mkey" extra, the static state is reset and JsonTask fetches the
 * notification JSON. That fills previews, videos, camera and msg, adds one row and one empty
 * bitmap slot per timed entry, and starts a BmapTask for each image. Each finished BmapTask stores
 * its bitmap and rebuilds the list. Without an mkey, any static data left by an earlier instance
 * is redrawn by load_list. A tap maps the row to its entry, points the StreamProxy at the clip and
 * opens VLCActivity on a loopback URL.
 */
package com.fendalor.fortirecorder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewActivity extends Activity {
	/**
	 * Static, so fetched notification data outlives a recreated activity; onCreate replaces it
	 * only when none exists yet or a new mkey arrives.
	 */
	static JSONArray previews = null;
	static JSONArray videos = null;
	/**
	 * One slot per list row, in row order; a slot stays null until its BmapTask delivers the
	 * image.
	 */
	static ArrayList<Bitmap> bitmaps = null;
	static String nvr_name = null;
	static String camera = null;
	static String msg = null;
	/**
	 * Seeded with the current time in seconds and incremented on each playback, so successive
	 * playbacks get distinct local paths.
	 */
	static long vid_count = (System.currentTimeMillis()/1000);
	ListView lv;
	ArrayAdapter<String> adapter;
	ArrayList<String> listItems = new ArrayList<String>();
	/**
	 * Set from the list width in getView each time a row with an image is drawn.
	 */
	static int newWidth = 0;
	/**
	 * Filled by get_address_port from the stored recorder entry; get_image and make_video_url
	 * build their URLs from these.
	 */
	String address = new String();
	String port = new String();
	String mkey = new String();
	Activity this_act = this;
	/**
	 * One proxy per activity instance; start is called on it for every tapped row that yields a
	 * clip URL.
	 */
	StreamProxy proxy = new StreamProxy();

	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.return_home, menu);
        return true;
    }
	
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
            break;
		case R.id.menu_home:
			Intent intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP with SINGLE_TOP goes back to an existing MainActivity and closes the
			// activities above it, instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}		
		return result;
	}
	
	/**
	 * Builds the HTTPS download URL of the clip that belongs to a snapshot, on the location's
	 * address and port. It uses the directory part of vid and the file name of img without its
	 * extension. For example, vid "cam1/day/clip"
	 * and img "x/y/snap12.jpg" give ".../local-videos/cam1/day/normal/snap12.mp4". Any null, empty
	 * or slash-less input, or an img with no dot, yields "".
	 */
	String make_video_url(String img, String vid) {
		String url;
		
		if (img == null || vid == null) {
			url = "";
		} else if (img.length() == 0 || vid.length() == 0) {
			url = "";
		} else {
			int pos = vid.lastIndexOf("/");
			int img_start = img.lastIndexOf("/");
			int img_end = img.lastIndexOf(".");
			
			if (pos == -1 || img_start == -1 || img_end == -1) {
				url = "";
			} else {
				url = "https://" + address + ":" + port + "/api?request=FRC_Camera&action=download&mkey=/admin/local-videos/" + vid.substring(0,pos) + "/normal/" + img.substring(img_start+1, img_end) + ".mp4";
			}
		}
	
		return url;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// tell system to use the custom progress indicator
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// turn off progress first time
		setProgressBarIndeterminateVisibility(false);

		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		String in_mkey = intent.getStringExtra("mkey");
		
		// A new mkey always starts from empty state; with no mkey, the previous notification's
		// arrays are kept so load_list can redraw them.
		if (previews == null || in_mkey != null) {
			previews = new JSONArray();
			videos = new JSONArray();
			bitmaps = new ArrayList<Bitmap>();
			nvr_name = new String();
			camera = new String();
			msg = new String();
		}
			
		setContentView(R.layout.activity_previews);
		
		lv = (ListView)findViewById(R.id.preview_listview);
		adapter = new PreviewAdapter(this);
		lv.setAdapter(adapter);
		
		// A row's entry indexes previews and videos in parallel, so both arrays must share the
		// same order.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				if (previews != null && videos != null) {
					try {
						int entry = entry_index(position);
						JSONObject job = (JSONObject)previews.get(entry);
						JSONObject j2 = (JSONObject)videos.get(entry);
						
						JSONObject settings = FRecApplication.load_global_settings(getBaseContext());

						// check video options
						System.out.println("video_wifi_only: "+settings.optInt("video_wifi_only"));
						// Playback is refused off Wi-Fi only when the video_wifi_only setting is
						// above zero.
						if (FRecUtil.wifi_connected(getBaseContext()) == false && settings.optInt("video_wifi_only") > 0) {
							FRecUtil.alert(this_act, getString(R.string.video_denied));
						
						} else if (job != null && j2 != null) {
							String url = make_video_url(job.getString("url"), j2.getString("vid"));
						
							if (url.isEmpty() == false) {
								// 130 random bits in base 32 make the local path hard to guess,
								// and the proxy serves only a GET for this exact path.
								String token = new BigInteger(130, new SecureRandom()).toString(32);
								String local_path = "/vid" + vid_count + "-" + token + ".mp4";
								String internal_url = "http://127.0.0.1:" + StreamProxy.SERVER_PORT + local_path;
								vid_count++;	// new file name for each playback
								
								// The setters store into static proxy fields, so they must be set
								// before start launches the accept thread that reads them.
								proxy.set_local_path(local_path);
								proxy.set_remote_url(url);
								proxy.set_nvr(nvr_name);
								proxy.set_ctx(getBaseContext());
								proxy.start();
								
								Intent intent = new Intent(this_act, VLCActivity.class);
								intent.putExtra("url", internal_url);
								startActivity(intent);
							}
						}
					} catch (JSONException e) {
					}
				}
			}
		});
		
		if (in_mkey != null) {			
			mkey = in_mkey;
			nvr_name = intent.getStringExtra("nvr_name");
			Log.i("FortiRecorder", "preview: mkey=" + mkey + ", nvr_name=" + nvr_name);
			
			// address and port must be set before show_preview, because the image requests it
			// triggers are built from them.
			get_address_port(nvr_name);
		
			// An empty mkey leaves the list empty.
			if (mkey.length() > 0) {
				show_preview();
			}
			
		} else {
			get_address_port(nvr_name);
			load_list();
		}
	}
	
	/**
	 * Looks up the named recorder and copies its address and port into the fields. With a null or
	 * empty name, or if the lookup or either key fails, the previous values stay.
	 */
	void get_address_port(String nvr_name) {
		Log.i("FortiRecorder", "get_address_port: ");
		
		if (nvr_name != null && nvr_name.length() > 0) {
			JSONObject onvr = FRecUtil.get_nvr(getBaseContext(), nvr_name);
			
			try {
				address = onvr.getString("address");
				port = onvr.getString("port");
				Log.i("FortiRecorder", "get_address_port: " + address + ", " + port);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Fetches req from the recorder over HTTPS with the stored cookie and decodes the reply into a
	 * bitmap, paired with pos parsed as the slot index in bitmaps. Returns null on any connection,
	 * read or number-parse failure; the bitmap in the pair can still be null if decoding fails.
	 */
	FRecUtil.Pair<Bitmap, Integer> get_image(String nvr_name, String req, String pos)
	{
		FRecUtil.Pair<Bitmap, Integer> pair_p = null;
		try {			
			String url_str = "https://" + address + ":" + port + req;
            URL url = new URL(url_str);
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            // The 5-second timeouts bound how long each image fetch can hold its background
            // thread.
            con.setReadTimeout(5000);
            con.setConnectTimeout(5000);

            String cookie;        
			if ( (cookie = FRecUtil.load_cookie(getBaseContext(), nvr_name)) != null) {
				con.setRequestProperty("Cookie", cookie);		
			}
            
            con.connect();
            InputStream input = null;
            try {
            	input = con.getInputStream();
            	FRecUtil.Pair<Bitmap, Integer> pair = new FRecUtil.Pair<Bitmap, Integer>();
            	pair.first = BitmapFactory.decodeStream(input);
            	pair.second = Integer.parseInt(pos);
            	pair_p = pair;
    			con.disconnect();
            	
            } catch (Exception e1) {
                con.disconnect();
				pair_p = null;
			}
            
		} catch (Exception e) {
			e.printStackTrace();
			pair_p = null;
		}
		
		return pair_p;
	}
	
	/**
	 * The index in previews and videos of a list row. Entries with an empty time get no row, so a
	 * row can sit before its entry. -1 when there is no such row.
	 */
	int entry_index(int row) throws JSONException {
		for (int i=0; i<previews.length(); i++) {
			if (previews.getJSONObject(i).getString("time").length() > 0 && row-- == 0)
				return i;
		}
		return -1;
	}

	/**
	 * Adds one row for each entry with a non-empty time, in entry order, so rows line up with
	 * entry_index and the bitmaps slots. A JSON error stops the loop at that entry without a
	 * message.
	 */
	void load_list()
	{
		try {
			set_nvr_label();
			String timestr;
			
			for (int i=0; previews != null && i<previews.length(); i++) {
				JSONObject j2 = previews.getJSONObject(i);
				if (j2 != null) {
					timestr = j2.getString("time");
					if (timestr != null && timestr.length() > 0) {
						adapter.add(timestr);
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Joins recorder name, camera and message with " : " and skips the empty parts. For example,
	 * "nvr1", "cam2" and "motion" give "nvr1 : cam2 : motion", and with no name or camera only the
	 * message is shown. The label is left as it is when all three are empty.
	 */
	void set_nvr_label()
	{
		TextView text = (TextView)findViewById(R.id.preview_nvr);
		if (text != null) {
			String nvr_cam = new String();
			
			if (nvr_name != null && nvr_name.length() > 0) {
				nvr_cam = camera.length() > 0 ? nvr_name + " : " + camera : nvr_name;
			} else {
				nvr_cam = camera;
			}
		
			if (nvr_cam != null && nvr_cam.length() > 0) {
				if (msg != null && msg.length() > 0) {
					nvr_cam = nvr_cam + " : " + msg;
				}
				text.setText(nvr_cam);
				
			} else if (msg != null && msg.length() > 0){
				text.setText(msg);
			}
		}
	}
	
	void show_preview() {
		
		// turn on progress indicator
		setProgressBarIndeterminateVisibility(true);
	
		try {
			// mkey is URL-encoded because it goes into the query string; params are the recorder
			// name, then the request path.
			FRecUtil.startMyTask(new JsonTask(), nvr_name, "/api?request=FRC_Notification&mkey=" + URLEncoder.encode(mkey, "utf-8"));
		} catch (Exception e) {
		}
	}
	
	final class JsonTask extends AsyncTask<String, Integer, String> {
		protected String doInBackground(String... params) {
		
			return FRecUtil.do_json((FRecApplication)this_act.getApplication(), getBaseContext(),
					params[0], params[1]);
		}
		
		protected void onPostExecute(String result) {
        	
			// turn off progress indicator
			setProgressBarIndeterminateVisibility(false);
			
			// A null or empty reply only hides the progress indicator and leaves the list as it
			// is.
			if (result == null || result.length() == 0) {
			
			} else {
				try {
					JSONObject job = new JSONObject(result);
					// A missing key throws and skips the rest, but fields already assigned keep
					// their new values.
					previews = job.getJSONArray("previews");
					videos = job.getJSONArray("videos");
					camera = job.getString("camera");
					msg = job.getString("short_msg");
					set_nvr_label();
					String timestr, pos;
	
					for (int i=0; previews != null && i<previews.length(); i++) {
						JSONObject j2 = previews.getJSONObject(i);
						if (j2 != null) {
							timestr = j2.getString("time");
							pos = Integer.toString(bitmaps.size());
							if (timestr != null && timestr.length() > 0) {
								// The null slot is added before the row, so getView always finds a
								// bitmaps entry for the position. BmapTask fills the slot later by its
								// index, which is the row's, not i.
								bitmaps.add(null);
								adapter.add(timestr);
								FRecUtil.startMyTask3(new BmapTask(), nvr_name, j2.getString("url"), pos);
							}
						}
					}
		        	// Any exception inside this block is dropped, leaving the list built up to
		        	// that point.
		        	lv.invalidate();
	
				} catch (Exception e) {
				}
			}
		}
	}
	
	final class BmapTask extends AsyncTask<String, Integer, FRecUtil.Pair<Bitmap, Integer>> {
		// The slot list of the notification that asked for this image; a newer one has its own.
		final ArrayList<Bitmap> slots = bitmaps;

		protected FRecUtil.Pair<Bitmap, Integer> doInBackground(String... params) { 
			return get_image(params[0], params[1], params[2]);
		}
		
		/**
		 * A result from an older notification's task is dropped because bitmaps has since been
		 * replaced. A current result fills its slot, and the whole list is rebuilt so the row
		 * redraws.
		 */
		protected void onPostExecute(FRecUtil.Pair<Bitmap, Integer> result) {
			if (result != null && bitmaps == slots) {
				bitmaps.set(result.second, result.first);
				adapter.clear();
				load_list();
			}
		}
	}
	
    class PreviewAdapter extends ArrayAdapter<String> {
        
		PreviewAdapter(Activity context) {
        	super(context, R.layout.preview_row, R.id.preview_time, listItems);
        }
		
        public View getView(int position, View convertView, ViewGroup parent) {
            View row=super.getView(position, convertView, parent);

            ImageView preview = (ImageView)row.findViewById(R.id.preview_image);
            // A reused row may still hold another row's snapshot, so it is cleared first.
            preview.setImageDrawable(null);
            Bitmap bmap = bitmaps.get(position);
            if (bmap != null) {
                
				// Scales the image to the list width and keeps the aspect ratio. For example, a
				// 1280x720 image in a 640-wide list gives r = 0.5 and is shown at 640x360. Images
				// narrower than the list are shown unscaled, and a list not yet laid out (width 0)
				// shows no image.
				newWidth = lv.getWidth();
				double r = (double)newWidth / (double)bmap.getWidth();
				int newHeight = (int)(bmap.getHeight() * r);
				if (newWidth > 0 && newHeight > 0) {
					if (r < 1) {
						preview.setImageBitmap(Bitmap.createScaledBitmap(bmap, newWidth, newHeight, false));
					} else {
						preview.setImageBitmap(bmap);
					}
				}
            }
            return row;
        }
    }
}
