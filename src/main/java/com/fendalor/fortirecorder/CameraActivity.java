/*
 * Lists the cameras of one NVR, each with an icon, and opens a camera's live stream when its row
 * is tapped. load_cameras fetches the collection through JsonTask. show_cameras then adds each
 * named camera to the adapter and starts one IconTask per row, and IconicAdapter draws rows from
 * the shared static cameras array and bitmaps slot list. Resume, refresh and leaving through the
 * menu all call free_bitmaps first, and tasks still running drop their results once the slot list
 * has changed. A tap runs RTSPTask, which hands the returned URL to VLCActivity or an external
 * viewer, depending on the tcp_video setting.
 */
package com.fendalor.fortirecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraActivity extends Activity {

    ListView lv;
    ArrayAdapter<String> adapter;
    ArrayList<String> listItems;
    Activity this_act;
    /**
     * Static, so it survives when a later intent has no nvr_name extra; onCreate overwrites it
     * only with a non-null extra.
     */
    static String nvr_name;
    /**
     * Holds the mkey of the last tapped camera, passed on to VLCActivity as the camera extra.
     */
    static String camera;
    /**
     * Holds the parsed collection array. Null means no load has finished since the last free, and
     * clicks and row details are skipped while it is null.
     */
    static JSONArray cameras = null;
    /**
     * Holds one slot per named camera in row order, each null until its icon arrives. A new list
     * is made on each load after free_bitmaps, and tasks tell loads apart by comparing this
     * reference.
     */
    static ArrayList<Bitmap> bitmaps = null;
    /**
     * Maximum icon height in pixels; taller icons are scaled down in IconTask.onPostExecute.
     */
    final int ICON_HEIGHT = 100;

    public CameraActivity() {
        // Kept so the listener and the inner task classes can reach the activity for dialogs,
        // intents and getApplication.
        this_act = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_refresh, menu);
        return true;
    }

    /**
     * Recycles every stored icon and nulls both statics. Nulling bitmaps makes the next
     * load_cameras create a fresh slot list, so results from tasks started earlier no longer match
     * and are dropped.
     */
    private void free_bitmaps() {
        for (int i = 0; bitmaps != null && i < bitmaps.size(); i++)
        {
            if (bitmaps.get(i) != null) {
                bitmaps.get(i).recycle();
            }
        }
        bitmaps = null;
        cameras = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;

        // Refresh, home and up free the icons first. Settings does not, because returning from it
        // runs onResume, which frees and reloads anyway.
        switch (item.getItemId()) {
            case R.id.do_refresh:
                free_bitmaps();
                load_cameras();
                Log.d("reload", "reload");
                break;
            case R.id.menu_home:
                free_bitmaps();
                Intent intent;
                intent = new Intent(CameraActivity.this, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity instance and
                // removes the activities above it, including this one, instead of stacking a new
                // one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            case android.R.id.home:
                free_bitmaps();
                finish();
                break;
            case R.id.global_settings:
                Intent settings_intent;
                settings_intent = new Intent(CameraActivity.this, GlobalSettingsActivity.class);
                startActivity(settings_intent);
                break;
            default:
                retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    public void onResume() {
        super.onResume();
        Log.d("reload", "reload");
        // Reloads on every resume, so the list reflects changes made elsewhere. When onCreate has
        // just started a load, this free discards it and the load started here is the one shown.
        free_bitmaps();
        load_cameras();
    }

    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarIndeterminateVisibility(false);

        super.onCreate(savedInstanceState);

        String in_nvr = getIntent().getStringExtra("nvr_name");
        if (in_nvr != null) {
            nvr_name = in_nvr;
        }

        listItems = new ArrayList<String>();
        setContentView(R.layout.activity_camera);

        TextView tv = (TextView) findViewById(R.id.nvr_cameras);
        tv.setText("Cameras : " + nvr_name);

        lv = (ListView)findViewById(R.id.camera_listview);
        adapter = new IconicAdapter(this);

        lv.setAdapter(adapter);
        // Acts only once cameras has loaded. Any exception, such as a row whose camera has no
        // mkey, is swallowed, so the tap does nothing.
        lv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                boolean is_udp = true;
                try {
                    if (cameras != null) {
                        JSONObject job = row_camera(position);
                        JSONObject settings = FRecApplication.load_global_settings(CameraActivity.this.getBaseContext());
                        String mkey = job.getString("mkey");
                        camera = mkey;
                        // When video_wifi_only is set (load_global_settings defaults it to 1) and
                        // wifi is not connected, the stream is refused with an alert.
                        if (!FRecUtil.wifi_connected(CameraActivity.this.getBaseContext()) && settings.optInt("video_wifi_only") > 0) {
                            FRecUtil.alert(this_act, getString(R.string.video_denied));
                        } else {
                            if (mkey.length() > 0) {
                                setProgressBarIndeterminateVisibility(true);
                                // A tcp_video of 0, the default, selects UDP and adds transport=1
                                // to the request. Any other value leaves it off, and RTSPTask then
                                // opens an external viewer.
                                if (settings.optInt("tcp_video", 0) == 0) {
                                    is_udp = true;
                                } else {
                                    is_udp = false;
                                }
                                if (is_udp) {
                                    FRecUtil.startMyTask(new RTSPTask(), nvr_name, "/api?request=FRC_VideoStreamRTSP&vid=" + URLEncoder.encode(mkey, "utf-8") + "&transport=1");
                                } else {
                                    FRecUtil.startMyTask(new RTSPTask(), nvr_name, "/api?request=FRC_VideoStreamRTSP&vid=" + URLEncoder.encode(mkey, "utf-8"));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

        });

        // Without an NVR name there is nothing to request; otherwise loading starts here, and
        // onResume loads again.
        if (nvr_name != null && nvr_name.length() > 0) {
            load_cameras();
        }
    }

    /**
     * Fetches one camera icon over HTTPS from the NVR's address and port, sending the saved
     * cookie, with 5-second connect and read timeouts. It returns null on any exception. When the
     * body has no data:image marker or no comma after it, it returns a pair without a bitmap,
     * which IconTask does not store; otherwise second is pos parsed as the slot index.
     */
    FRecUtil.Pair<Bitmap, Integer> get_icon(String nvr_name, String req, String pos) {
        FRecUtil.Pair<Bitmap, Integer> pair = null;
        JSONObject nvr = FRecUtil.get_nvr(getBaseContext(), nvr_name);

        HttpsURLConnection con = null;
        try {
            URL url = new URL("https://" + nvr.getString("address") + ":" + nvr.getString("port") + req);
            con = (javax.net.ssl.HttpsURLConnection) url.openConnection();
            con.setReadTimeout(5000);
            con.setConnectTimeout(5000);
            String cookie = FRecUtil.load_cookie(getBaseContext(), nvr_name);
            if (cookie != null) {
                con.setRequestProperty("Cookie", cookie);
            }
            con.connect();
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                final String result = FRecUtil.full_string(br);
                pair = new FRecUtil.Pair<Bitmap, Integer>();

                // For a body such as "data:image/jpeg;base64,AAAA", everything after the first
                // comma following "data:image" is Base64-decoded.
                int posit = result.indexOf("data:image");
                if (posit != -1) {
                    posit = result.indexOf(',', posit+1);
                    if (posit != -1) {
                        byte[] b64 = Base64.decode(result.substring(posit+1).getBytes(), Base64.DEFAULT);
                        pair.first = BitmapFactory.decodeByteArray(b64, 0, b64.length);
                        // A non-numeric pos throws here, and the inner catch turns the whole
                        // result into null.
                        pair.second = Integer.parseInt(pos);
                    }
                }

                con.disconnect();
                con = null;
            } catch (Exception e) {
                con.disconnect();
                con = null;
                pair = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            pair = null;
        }

        return pair;
    }

    /**
     * The camera drawn on a list row. Cameras without a name get no row, so a row can sit before
     * its camera's index in cameras.
     */
    JSONObject row_camera(int row) throws JSONException {
        // Counts down only on named entries. For [A, unnamed, B] and row 1, A moves row to 0, the
        // && skips the unnamed entry without decrementing, and B is returned. A row past the last
        // named camera throws.
        for (int i = 0; i < cameras.length(); i++) {
            if (cameras.getJSONObject(i).optString("name").length() > 0 && row-- == 0) {
                return cameras.getJSONObject(i);
            }
        }
        throw new JSONException("no camera on that row");
    }

    /**
     * get_icons is true only on the first listing after a load. IconTask calls this with false
     * just to redraw the rows, so no extra slots or requests are added. The slot index travels as
     * a string because the task takes String varargs.
     */
    void show_cameras(boolean get_icons) {
        try {
            // Each call appends every named camera again, so callers clear the adapter first:
            // load_cameras before the fetch, and IconTask before each redraw.
            for (int i = 0; cameras != null && i < cameras.length(); i++) {
                JSONObject job = cameras.getJSONObject(i);
                if (job != null) {
                    String camera = job.optString("name");
                    if (camera != null && camera.length() > 0) {
                        adapter.add(camera);
                        if (get_icons) {
                            // The null slot is added before the task starts, so size()-1 is this
                            // camera's slot. Starting from an empty list, as after free_bitmaps,
                            // it equals the row position, so the third named camera gets slot 2.
                            bitmaps.add(null);
                            FRecUtil.startMyTask3(new IconTask(), nvr_name, "/api?request=FRC_Camera&mkey=" + URLEncoder.encode(camera, "utf-8") + "&action=download", Integer.toString(bitmaps.size() - 1));
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    void load_cameras() {
        // Reuses an existing slot list. After free_bitmaps this creates a new one, which the
        // JsonTask built below captures.
        if (bitmaps == null) {
            bitmaps = new ArrayList<Bitmap>();
        }
        adapter.clear();
        setProgressBarIndeterminateVisibility(true);
        // Until the new collection arrives, taps are ignored and rows show only their names.
        cameras = null;
        FRecUtil.startMyTask(new JsonTask(), nvr_name, "/api?request=FRC_CameraCollection");
    }

    final class JsonTask extends AsyncTask<String, Integer, String> {
        // Every load starts on a new slot list, so a load that a later one replaced is dropped.
        final ArrayList<Bitmap> slots = bitmaps;

        protected String doInBackground(final String... args) {
            return(FRecUtil.do_json((FRecApplication)this_act.getApplication(), getBaseContext(), args[0], args[1]));
        }

        protected void onPostExecute(final String json_str) {
            if (slots != bitmaps) {
                return;
            }
            setProgressBarIndeterminateVisibility(false);
            // A null or empty reply only hides the spinner and leaves the list empty; a body
            // without a collection array is ignored the same way.
            if (json_str != null && json_str.length() != 0) {
                try {
                    JSONObject top = new JSONObject(json_str);
                    cameras = top.getJSONArray("collection");
                    show_cameras(true);
                } catch (Exception e) {
                }
            }
        }

    }

    final class IconTask extends AsyncTask<String, Integer, FRecUtil.Pair<Bitmap, Integer>> {
        // The slot list of the load that asked for this icon; a reload since then has its own.
        final ArrayList<Bitmap> slots = bitmaps;

        protected FRecUtil.Pair<Bitmap, Integer> doInBackground(final String... args) {
            return(get_icon(args[0], args[1], args[2]));
        }

        /**
         * Only a result whose first is non-null, for the current load, is stored. Icons taller than
         * ICON_HEIGHT are scaled to that height keeping the aspect ratio, e.g. 400x300 gives aspect
         * 1.333, width 133, height 100. Shorter icons are kept as they are.
         */
        protected void onPostExecute(final FRecUtil.Pair<Bitmap, Integer> icon) {
            if (icon != null) {
                // The redraw below runs even for a stale or image-less result, and rebuilds the
                // rows from whatever cameras holds at that moment.
                if (bitmaps == slots && icon != null && icon.first != null) {
                    if (icon.first.getHeight() > ICON_HEIGHT) {
                        float aspect = (float)icon.first.getWidth() / (float)icon.first.getHeight();
                        int n_width = (int)(ICON_HEIGHT * aspect);
                        bitmaps.set(icon.second, Bitmap.createScaledBitmap(icon.first, n_width, ICON_HEIGHT, false));
                    } else {
                        bitmaps.set(icon.second, icon.first);
                    }
                }
                // ArrayAdapter's clear and add notify the ListView, so getView runs again and
                // picks up the new icon.
                adapter.clear();
                show_cameras(false);
            }
        }

    }

    /**
     * Asks the NVR for a stream URL for the tapped camera and opens it, or reloads the list when
     * there is no reply.
     */
    final class RTSPTask extends AsyncTask<String, Integer, String> {
        protected String doInBackground(final String... args) {
            return(FRecUtil.do_json((FRecApplication)this_act.getApplication(), getBaseContext(), args[0], args[1]));
        }

        protected void onPostExecute(final String json_str) {
            boolean is_udp = false;
            setProgressBarIndeterminateVisibility(false);
            // With no reply, the camera list is rebuilt from scratch instead of showing an error.
            if (json_str == null || json_str.length() == 0) {
                free_bitmaps();
                load_cameras();
            } else {
                try {
                    JSONObject top = new JSONObject(json_str);
                    final String url = top.getString("url");
                    JSONObject settings = FRecApplication.load_global_settings(CameraActivity.this.getBaseContext());

                    // Reads the transport from the settings again at reply time rather than
                    // carrying it over from the tap.
                    if (settings.optInt("tcp_video", 0) == 0) {
                        is_udp = true;
                    } else {
                        is_udp = false;
                    }
                    if (url != null) {
                        try {
                            if (!is_udp) {
                                // TCP streams go to whichever installed app handles the URL. If
                                // none does, startActivity throws and the install hint below is
                                // shown.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            } else {
                                // UDP streams open VLCActivity with the URL, the NVR name and the
                                // tapped camera's mkey.
                                Intent intent = new Intent(this_act, VLCActivity.class);
                                intent.putExtra("url", url);
                                intent.putExtra("nvr_name", nvr_name);
                                intent.putExtra("camera", camera);
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this_act);
                            if (!is_udp) {
                                builder.setMessage("Cannot view the live RTSP stream. Install an RTSP viewer like VLC from VideoLabs.");
                            } else {
                                builder.setMessage("Cannot load the RTSP stream.");
                            }
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                } catch (Exception e) {
                    // Reached when the reply is not JSON or has no url field.
                    FRecUtil.alert(this_act, getString(R.string.live_camera_failed));
                }
            }
        }
    }

    /**
     * Row adapter over listItems using camera_row. A row finds its camera through row_camera and
     * its icon at the same index in bitmaps.
     */
    class IconicAdapter extends ArrayAdapter<String> {
        IconicAdapter(Activity context) {
            super(context, R.layout.camera_row, R.id.row_cam_name, listItems);
        }

        /**
         * Cameras with status "0" cannot be tapped; a row whose camera is missing or has no status
         * stays enabled.
         */
        public boolean isEnabled(int position) {
            try {
                JSONObject job = row_camera(position);
                if (job != null) {
                    String status = job.getString("status");
                    if (status.equals("0")) {
                        return false;
                    }
                }
            } catch (Exception e) {}
            return true;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView fills row_cam_name and may hand back a recycled row. That is why name
            // style and icon are set explicitly in every case, not left over from an earlier
            // camera.
            View row = super.getView(position, convertView, parent);
            if (cameras != null) {
                ImageView icon = (ImageView)row.findViewById(R.id.cam_icon);
                TextView addr = (TextView)row.findViewById(R.id.row_cam_address);
                JSONObject job;
                try {
                    job = row_camera(position);
                    if (job != null) {
                        addr.setText(job.getString("location"));
                        TextView nm = (TextView)row.findViewById(R.id.row_cam_name);
                        String status = job.getString("status");
                        if (status.equals("0")) {
                            nm.setTypeface(null, Typeface.ITALIC);
                            nm.setTextColor(Color.GRAY);
                        } else {
                            nm.setTypeface(null, Typeface.BOLD);
                            nm.setTextColor(getResources().getColor(R.color.normalTextColour));
                        }
                    }
                }
                catch (JSONException je) {
                }

                boolean set_image = false;
                try {
                    // A missing slot, whether the index is past the list or bitmaps is null,
                    // throws here and falls through to the launcher icon, as an empty slot does.
                    Bitmap bm = bitmaps.get(position);
                    if (bm != null) {
                        icon.setImageBitmap(bm);
                        set_image = true;
                    }
                }
                catch (Exception e) {
                }

                if (!set_image)
                {
                    icon.setImageResource(
                        R.drawable.ic_launcher);
                }
            }
            return(row);
        }
    }

}
