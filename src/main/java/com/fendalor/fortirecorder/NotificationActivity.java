/*
 * Shows the notifications of one NVR, or of every reachable included NVR, as a list paged 25 rows
 * at a time. get_notifications checks, for each NVR, whether the rows already fetched cover the
 * requested page; if not, it starts a JsonTask that asks that NVR's API for the next batch. Each
 * task merges its rows into the static job_list, kept newest first, and updates that NVR's got and
 * total counters. When the last outstanding task returns, all_nvrs_setup_page slices the page out
 * of job_list into notifs, show_page works out the page count, and print_notifications turns
 * notifs into tagged strings that NotifAdapter renders. Most state is static, so it outlives the
 * activity instance and is shared by its listeners and tasks.
 */
package com.fendalor.fortirecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends Activity {
	
   /**
    * Both the batch size asked of each NVR and the number of rows shown per page.
    */
   final int PAGE_SIZE = 25;
   LayoutInflater m_inflater;
   /**
    * Lets onResume skip the redraw on the resume that follows onCreate, since onCreate already
    * starts a fetch.
    */
   boolean first_time = true;

   /**
    * Stores the current page's rows as JSON text when there are any; a null or empty notifs stores
    * nothing.
    */
   @Override
   protected void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);
      if( notifs != null && notifs.length() > 0 ) {
         bundle.putString("notifs", notifs.toString());
      }
   }

   /**
    * A changed filter rebuilds the NVR list and refetches from page 1. A later resume without a
    * filter change only redraws the current rows, which picks up read flags set by the click
    * listener.
    */
   @Override
   protected void onResume() {
      super.onResume();
      if( FRecApplication.notif_filter_changed ) {
         FRecApplication.notif_filter_changed = false;
         load_all_nvrs();
         refresh();
      } else if( ! first_time ) {
         show_page();
      } else {
         first_time = false;
      }
   }

   /**
    * get_notifications ignores pages outside 1..tot_page, so at the first or last page these do
    * nothing.
    */
   public void page_left() {
      get_notifications(cur_page - 1);
   }

   public void page_right() {
      get_notifications(cur_page + 1);
   }
   
   /**
    * Rebuilds nvr_list with zeroed got counters. In all-NVR mode it takes every NVR whose show and
    * include flags are true or absent and whose status is "up"; otherwise it takes only the first
    * NVR named nvr_name. notifs is emptied, but job_list is left as is; refresh and onCreate clear
    * that.
    */
   private void load_all_nvrs() {
      nvr_list.clear();
      JSONArray nvrs = FRecUtil.load_nvrs(getBaseContext());
      for( int i = 0; i < nvrs.length(); i += 1 ) {
         JSONObject job = nvrs.optJSONObject(i);
         if( job == null )
            continue;
         if( all_nvrs ) {
            String status = FRecApplication.get_nvr_status(job.optString("name"));
            boolean show = job.optBoolean("show", true);
            if( show && status.equals("up") && job.optBoolean("include", true) ) {
               NotifInfo ni = new NotifInfo();
               ni.nvr_name = job.optString("name");
               ni.got = 0;
               nvr_list.add(ni);
            }
         } else if( job.optString("name").equals(nvr_name) ) {
            NotifInfo ni = new NotifInfo();
            ni.nvr_name = job.optString("name");
            ni.got = 0;
            nvr_list.add(ni);
            break;
         }
      }
      notifs = new JSONArray();
   }
   
   /**
    * Builds the list view. When launched with an nvr_name extra, it resets the shared state and
    * fetches page 1; without the extra, it keeps the static state of an earlier instance.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {

      // Must come before the content view is set; the spinner is shown only while tasks are
      // outstanding.
      requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
      setProgressBarIndeterminateVisibility(false);

      super.onCreate(savedInstanceState);

      Intent intent = getIntent();

      listItems = new ArrayList<String>();

      setContentView(R.layout.activity_notification);

      Display display = getWindowManager().getDefaultDisplay();
      // The two side views and the list share one width, 50 less than FRecUtil.winWidth, inside
      // the horizontal scroller, which is given this activity as m_parent.
      int width = FRecUtil.winWidth(display) - 50;

      lv = (ListView) findViewById(R.id.notif_listview);

      TextView ls = (TextView) findViewById(R.id.left_side);
      TextView rs = (TextView) findViewById(R.id.right_side);
      CustomHScroll hs = (CustomHScroll) findViewById(R.id.horiz_scroll);
      hs.m_parent = this;
      ls.getLayoutParams().width = width;
      lv.getLayoutParams().width = width;
      rs.getLayoutParams().width = width;

      TextView page = (TextView) findViewById(R.id.page);
      // Hidden until show_page finds more than one page.
      page.setVisibility(View.GONE);

      m_inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      footer = m_inflater.inflate(R.layout.list_footer, null);

      // The footer stays in the list but is hidden; print_notifications shows it when fewer rows
      // were fetched than the NVRs report.
      lv.addFooterView(footer);
      footer.setVisibility(View.GONE);

      adapter  = new NotifAdapter(this);
      lv.setAdapter(adapter);
      // Only real notification rows open PreviewActivity. The item string's prefix before ':' is
      // its index in notifs, while date headers (-1) and the empty placeholder (-2) fail the pos
      // >= 0 test. In all-NVR mode the NVR name comes from the row itself.
      lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(this_act, PreviewActivity.class);
            if( ! all_nvrs )
               intent.putExtra("nvr_name", nvr_name);
            String camstr = listItems.get(position);
            int pos = real_position(camstr);
            if( pos >= 0 ) {
               try {
                  JSONObject job = (JSONObject) notifs.get(pos);
                  if( job != null ) {
                     String mkey = job.optString("mkey");
                     intent.putExtra("mkey", mkey);
                     if( all_nvrs )
                        intent.putExtra("nvr_name", job.getString("nvr_name"));
                     // Marks the row read locally, so the redraw on return shows it in the read
                     // colours.
                     if( ! notif_has_been_read(job) ) {
                        job.put("flags", 1);
                        notifs.put(pos, job);
                     }
                  }
               } catch( JSONException e ) {};
               startActivity(intent);
            }
         }
      });
      
      String in_nvr = intent.getStringExtra("nvr_name");
      // Like refresh, lifts the 0 left by an empty result so that page 1 is accepted.
      if( tot_page <= 0 )
         tot_page = 1;
      // A launch with an NVR name starts over: "-all-" selects all-NVR mode, job_list and notifs
      // are emptied, and page 1 is fetched.
      if( in_nvr != null ) {
         nvr_name = in_nvr;
         first_time = true;
         notifs = new JSONArray();
         job_list = new ArrayList<JSONObject>();
         all_nvrs = nvr_name.equals("-all-");
         load_all_nvrs();
         get_notifications(1);
      } else {
         all_nvrs = nvr_name.equals("-all-");
         first_time = false;
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.page_menu, menu);
      // The overflow item is offered only in all-NVR mode.
      if( ! all_nvrs )
         menu.findItem(R.id.overflow).setVisible(false);
      return true;
   }

   /**
    * Forgets every fetched row and zeroes each NVR's got and total, so get_notifications requests
    * every NVR again from index 0.
    */
   private void refresh() {
		notifs = new JSONArray();
		job_list = new ArrayList<JSONObject>();
		for( int i = 0; i < nvr_list.size(); i += 1 ) {
			nvr_list.get(i).got = 0;
			nvr_list.get(i).total = 0;
		}
      // An empty result left tot_page at 0, which would refuse page 1.
      if( tot_page <= 0 )
         tot_page = 1;
      get_notifications(1);
   }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
            boolean handled = true;

            switch( item.getItemId() ) {
                case android.R.id.home:
                    finish();
                    break;
                case R.id.do_refresh:
                    refresh();
                    break;
                case R.id.menu_home: // go home
                {  
                    Intent intent = new Intent(this, MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity in the task
                    // and closes the activities above it, instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    break;
                }
                case R.id.menu_filter: // go to notification filter selection screen 
                {
                    // If the filter screen sets FRecApplication.notif_filter_changed, onResume
                    // reloads on return.
                    Intent filterIntent = new Intent(this, FilterActivity.class);
                    startActivity(filterIntent);
                    break;
                }
      			default:
      				handled = super.onOptionsItemSelected(item);
      				break;
            }

            return handled;
	}

   /**
    * Runs each time the menu is prepared, including after show_page calls invalidateOptionsMenu,
    * so the page buttons are rebound and enabled from the current cur_page and tot_page. Example:
    * cur_page 1 with tot_page 3 disables first and previous and enables next. The last-page button
    * is always hidden.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      Button bfirst = (Button) findViewById(R.id.bfirst_page);
      Button bprev =  (Button) findViewById(R.id.bprev_page);
      Button bnext =  (Button) findViewById(R.id.bnext_page);
      Button blast =  (Button) findViewById(R.id.blast_page);

		bfirst.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
				get_notifications(1);
			}
		});
		bprev.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
				get_notifications(cur_page - 1);
			}
		});
		bnext.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
				get_notifications(cur_page + 1);
			}
		});
		blast.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
				get_notifications(tot_page);
         }
      });

      if( cur_page == 1 ) {
         bprev.setEnabled(false);
         bfirst.setEnabled(false);
      } else {
         bprev.setEnabled(true);
         bfirst.setEnabled(true);
      }
      if( cur_page >= tot_page || cur_page == tot_page ) {
         bnext.setEnabled(false);
         blast.setEnabled(false);
      } else {
         bnext.setEnabled(true);
         blast.setEnabled(true);
      }

  		blast.setVisibility(View.GONE);

      super.onPrepareOptionsMenu(menu);
            
      return true;
   }

   /**
    * Shared across instances: job_list holds every fetched row newest first, and notifs holds only
    * the current page's slice of it.
    */
   static ArrayList<JSONObject> job_list;
   static JSONArray notifs;
   static int cur_page = 1;
   static int tot_page = 1;
   static boolean all_nvrs = false;
   /**
    * Tasks of the current fetch still running; the page is built when this reaches 0.
    */
   static int outstanding_nvrs = 0;
   static int fetch = 0; // counts get_notifications calls; only the latest one's tasks are taken
   static String nvr_name; // Can be "-all-"
   /**
    * totalCount sums each NVR's reported total, and subCount the rows counted as fetched;
    * show_page compares the two to decide whether to page.
    */
   static int totalCount = 0;
   static int subCount = 0;
   
   ListView lv;
   ArrayAdapter<String> adapter;
   ArrayList<String> listItems;
   /**
    * Lets the anonymous listener and JsonTask reach the activity.
    */
   final NotificationActivity this_act = this;

   /**
    * Per-NVR progress: got counts rows fetched from it so far and is the next startIndex
    * requested, and total is the count it last reported.
    */
   private static class NotifInfo {
      String nvr_name;
      int got;
      int total;
   }
   static ArrayList<NotifInfo> nvr_list = new ArrayList<NotifInfo>();

   /**
    * When not all rows are fetched, sets tot_page from totalCount, rounding up: totalCount 60
    * gives 60/25 = 2 with remainder 10, so 3 pages. Otherwise a single page is shown, with the
    * label and footer hidden.
    */
   void show_page() {
      TextView page = (TextView) findViewById(R.id.page);
      boolean empty = true;
      if( notifs != null && totalCount > 0 )
         empty = false;
      if( subCount < totalCount ) {
         int mod = totalCount%PAGE_SIZE, pages = totalCount/PAGE_SIZE;
         if( mod > 0 ) pages += 1;
         tot_page = pages;
         page.setText("Page " + cur_page + "/" + pages);
         page.setVisibility(View.VISIBLE);
   		page.setPadding(5, 5, 5, 20);
      } else {
         page.setVisibility(View.GONE);
         footer.setVisibility(View.GONE);
         // A tot_page of 0 marks an empty result. get_notifications rejects every page until refresh
         // or onCreate sets it back to 1.
         if( empty )
            tot_page = 0;
         else
            tot_page = 1;
      }
      invalidateOptionsMenu(); // Text maybe changed
      print_notifications();
   }

   /**
    * Used in both modes. Copies up to PAGE_SIZE rows of job_list, starting at the current page's
    * start, into a new notifs; page 3 starts at index 50 and takes rows 50 to 74, or fewer if
    * job_list is shorter. subCount is first capped at PAGE_SIZE, so show_page pages whenever the
    * total exceeds 25.
    */
   private void all_nvrs_setup_page() {
      notifs = new JSONArray();
      int start = (cur_page - 1)*PAGE_SIZE;
      int added = 0;
      if( subCount > PAGE_SIZE )
         subCount = PAGE_SIZE;
      for( int i = start; i < job_list.size(); i += 1 ) {
         try {
            notifs.put(notifs.length(), job_list.get(i));
            added += 1; // might end up less due to exception
         } catch( Exception e ) {}
         if( added >= PAGE_SIZE )
            break;
      }
      show_page();
   }

   /**
    * A row counts as read only when its flags value is exactly 1; a row without flags is unread.
    */
   private boolean notif_has_been_read(JSONObject job) {
      return job.optInt("flags", 0) == 1;
   }

   /**
    * Returns the integer before the first ':' of a list string, or -1 when there is no colon or
    * the prefix does not parse. Integer.decode accepts the signed tags, so "-2:..." gives -2 and
    * "7:..." gives 7.
    */
   public int real_position(String camstr) {
      int pos = -1;
      try {
         int ipos = camstr.indexOf(':');
         if( ipos != -1 ) {
            String numstr = camstr.substring(0, ipos);
            pos = Integer.decode(numstr); // Might throw exception
         }
      } catch( Exception e ) {};
      return pos;
   }

   /**
    * Returns the text between the first and second spaces of a time string, or an empty string if
    * either space is missing; for "A B C" it returns "B".
    */
   private String parse_hour(String tm) {
      int sp1 = tm.indexOf(' ');
      String res = new String();
      if( sp1 != -1 ) {
         int sp2 = tm.indexOf(' ', sp1+1);
         if( sp2 != -1 ) {
            String tmstr = tm.substring(sp1+1, sp2);
            res = tmstr;
         }
      }
      return res;
   }

   /**
    * Drops the middle field of a time string: "A B C" gives "A C", "A B" gives "A", and a string
    * without a space gives an empty string.
    */
   private String parse_date(String tm) {
      int sp1 = tm.indexOf(' ');
      String res = new String();
      if( sp1 != -1 ) {
         int sp2 = tm.indexOf(' ', sp1+1);
         res += tm.substring(0,sp1);
         if( sp2 != -1 ) {
            String tmstr = tm.substring(sp2);
            res += tmstr;
         }
      }
      return res;
   }

   /**
    * Refills the adapter, whose backing list is listItems, from notifs. Each row string carries a
    * tag before ':' that getView and the click listener decode. The tag is the row's index in
    * notifs, -1 for a date header added whenever parse_date changes between consecutive rows, or
    * -2 for the empty-list placeholder. Rows missing camera or time are skipped by the catch.
    */
   void print_notifications() {
      String curdate = new String();
      adapter.clear();
      for( int i = 0; notifs != null && i < notifs.length(); i += 1 ) {
         if( i == PAGE_SIZE && all_nvrs )
            break; // No more than PAGE_SIZE notifications for multiple NVR
         try {
            JSONObject j2 = notifs.getJSONObject(i);
            if( j2 != null ) {
               String camera = j2.getString("camera");
               String time = j2.getString("time");
               String date = parse_date(time);
               if( ! date.equals(curdate) ) {
                  curdate = date;
                  adapter.add("-1:" + date);
               }
               if( camera != null && camera.length() > 0 )
                  adapter.add(Integer.toString(i) + ":" + j2.getString("nvr_name") + " / " + camera);
            }
         } catch( Exception e ) {
         }
      }
      if( totalCount == 0 )
         adapter.add("-2:<no notifications>"); // position, "-2", means no messages
      // Scrolls back to the top of the new page.
      lv.setSelectionAfterHeaderView();
      lv.invalidate();
      if( subCount < totalCount )
         footer.setVisibility(View.VISIBLE);
   }

   View footer;
   
   /**
    * Shows the given 1-based page if it lies within 1..tot_page. For each NVR, the rows already
    * fetched are counted when they reach past the page's start index or cover the NVR's whole
    * total; otherwise a JsonTask asks for the next PAGE_SIZE rows from its got. Example: page 2
    * has startIndex 25. An NVR with got 50 is counted, one with got 25 of total 80 gets a request
    * with startIndex=25, and one with got 10 of total 10 is counted.
    */
   void get_notifications(int page) {
      if( page > tot_page || page < 1 )
         return;
      footer.setVisibility(View.GONE);
      int startIndex = (page-1)*PAGE_SIZE;
      cur_page = page;
      // Must precede creating the tasks, since each copies fetch into my_fetch when constructed.
      fetch += 1;
      adapter.clear();
      setProgressBarIndeterminateVisibility(true);
		outstanding_nvrs = 0;
      totalCount = 0;
      subCount = 0;

      for( int i = 0; i < nvr_list.size(); i += 1 ) {
         NotifInfo ni = nvr_list.get(i);
         if( ni.got > startIndex ) {
            subCount += ni.got;
            totalCount += ni.total;
         } else if( ni.total > 0 && ni.got >= ni.total ) {
            subCount += ni.got;
            totalCount += ni.total;
         } else {
   			outstanding_nvrs += 1;
            FRecUtil.startMyTask(new JsonTask(), nvr_list.get(i).nvr_name,
               "/api?request=FRC_NotificationCollection&pageSize=" + PAGE_SIZE +
                  "&startIndex=" + nvr_list.get(i).got);
         }
      }
      // When every NVR is covered by rows already held, the page is built at once with no task.
      if( outstanding_nvrs == 0 ) {
         setProgressBarIndeterminateVisibility(false);
         all_nvrs_setup_page();
      }
   }

   /**
    * Fetches one NVR's batch on a background thread through FRecUtil.do_json; params[0] is the NVR
    * name and params[1] the API path built in get_notifications.
    */
   final class JsonTask extends AsyncTask<String, Integer, String> {
   
      String nvr = new String();
      /**
       * Copied when the task is constructed in get_notifications, after fetch was bumped, so it
       * identifies the call that started it.
       */
      final int my_fetch = fetch;
            
      @Override
      protected String doInBackground(String...params) {
         // Kept for onPostExecute, which matches it against nvr_list and stamps it on each row.
         nvr = params[0];
         return FRecUtil.do_json((FRecApplication) this_act.getApplication(),
                  getBaseContext(), params[0], params[1]);
      }

      /**
       * Runs on the UI thread, so it may change the static counters and build the page directly.
       */
      @Override
      protected void onPostExecute(String result) {
         // A task of an earlier call finds the counters and rows reset since, so it is dropped.
         if( my_fetch != fetch )
            return;
         // The counter drops for every current task, even one that returns nothing or fails to
         // parse, so the last task to return still builds the page.
         if( outstanding_nvrs > 0 )
            outstanding_nvrs -= 1;
         if( outstanding_nvrs == 0 )
            setProgressBarIndeterminateVisibility(false);
         if( result == null || result.length() == 0 ) {
            if( outstanding_nvrs == 0 )
               all_nvrs_setup_page();
            return;
         }
         // Any exception stops the merge at the row that raised it; rows inserted before it stay
         // in job_list.
         try {
            JSONObject job = new JSONObject(result);
            JSONArray new_notifs = job.getJSONArray("collection");
            int cur_total;
            try {
               // Falls back to totalRemoteCount when the response has no totalCount; if neither is
               // present, the exception drops the whole response.
               cur_total = job.getInt("totalCount");
            } catch( Exception e ) {
               cur_total = job.getInt("totalRemoteCount");
            }
            totalCount += cur_total;
            subCount += job.getInt("subCount");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            int i;
            for( i = 0; i < nvr_list.size(); i += 1 ) {
               if( nvr_list.get(i).nvr_name.equals(nvr) ) {
                  // got grows by the rows received, so the next request for this NVR starts after
                  // them.
                  nvr_list.get(i).got += new_notifs.length();
                  nvr_list.get(i).total = cur_total;
                  break;
               }
            }
            // Insert each notification so job_list stays sorted newest first
            for( i = 0; i < new_notifs.length(); i += 1 ) {
               JSONObject j2 = new_notifs.getJSONObject(i);
               j2.put("nvr_name", nvr);
               Date j2date = format.parse(j2.getString("time"));
               // Linear search for the first held row strictly older than the new one; the new row
               // goes before it and after any row with an equal time. Example: held times 10:00
               // and 09:00 with a new 09:30: it is not after 10:00, so pos becomes 1; it is after
               // 09:00, so it is inserted at index 1.
               int j, pos = 0;
               for( j = 0; j < job_list.size(); j += 1 ) {
                  Date date = format.parse(job_list.get(j).getString("time"));
                  if( j2date.after(date) ) {
                     break;
                  }
                  pos += 1;
               }
               job_list.add(pos, j2);
            }
         } catch( Exception e ) {
         }
         if( outstanding_nvrs == 0 ) {
            all_nvrs_setup_page();
         }
      }
   }

   /**
    * Renders the tagged strings of listItems. ArrayAdapter fills row_notif_camera with the raw
    * string, then getView replaces it with the text after the tag and styles the row by tag.
    */
   class NotifAdapter extends ArrayAdapter<String> {
      NotifAdapter(Activity ctx) {
         super(ctx, R.layout.notif_row, R.id.row_notif_camera, listItems);
      }

      private String real_camstr(String camstr) {
         int ipos = camstr.indexOf(':');
         if( ipos != -1 )
            return camstr.substring(ipos+1);
         return camstr;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View row = super.getView(position, convertView, parent);
         TextView msg = (TextView) row.findViewById(R.id.row_notif_msg);
         TextView tm = (TextView) row.findViewById(R.id.row_notif_time);
         TextView cam = (TextView) row.findViewById(R.id.row_notif_camera);
         
         // Recycled rows keep the visibility, colours, padding and background of their last use,
         // so each branch below sets all of them again.
         String camstr = listItems.get(position);
         int pos = real_position(camstr);
         camstr = real_camstr(camstr);
         cam.setText(camstr);
         if( pos == -2 ) { // if no notifications then...
            msg.setText("");
            tm.setText("");
            msg.setVisibility(View.GONE);
            tm.setVisibility(View.GONE);
   			cam.setPadding(5, 0, 5, 0);
            cam.setTextColor(getResources().getColor(R.color.normalTextColour));
            cam.setTypeface(null, Typeface.BOLD);
   			// Theme window background, or 0xFF00FF if the attribute is absent; the TypedArray is
   			// recycled once read.
   			TypedArray array = getTheme().obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
				int bgColour = array.getColor(0, 0xFF00FF);
				array.recycle();
				row.setBackgroundColor(bgColour);
         } else if( pos == -1 ) { // date header row
            String justDate = camstr;
            msg.setText("");
            tm.setText("");
            msg.setVisibility(View.GONE);
            tm.setVisibility(View.GONE);
            row.setBackgroundColor(getResources().getColor(R.color.notificationDateLabelBackground));
            cam.setTextColor(getResources().getColor(R.color.notificationDateLabelText));
   			cam.setPadding(5, 0, 5, 0);
            cam.setTypeface(null, Typeface.NORMAL);
            // The header text is parse_date's output; only the part before its first space is
            // parsed as yyyy-MM-dd.
            int pos2 = justDate.indexOf(' ');
            if( pos2 != -1 )
               justDate = justDate.substring(0, pos2);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
               Date d = format.parse(justDate);
               Calendar then = Calendar.getInstance();
               then.setTime(d);
               Calendar today = Calendar.getInstance();
               // Whole days from that date's midnight to now, truncated: if now is 15:00 and the
               // date is yesterday, 39 hours give 1. A future date gives a negative value. When
               // get_weekday returns an empty string, the raw date text stays.
               long diff = today.getTimeInMillis() - then.getTimeInMillis();
               long the_time = diff / (1000 * 60 * 60 * 24);
               String the_day = get_weekday(then, the_time);
               if( the_day.length() > 0 )
                  cam.setText(the_day);
            } catch( Exception e ) {
               e.printStackTrace();
            }
         } else {
            try {
               // pos indexes notifs, the same slice that print_notifications numbered.
               JSONObject job = (JSONObject) notifs.get(pos);
               msg.setVisibility(View.VISIBLE);
               tm.setVisibility(View.VISIBLE);
      			TypedArray array = getTheme().obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
      			int bgColour = array.getColor(0, 0xFF00FF);
      			array.recycle();
      			row.setBackgroundColor(bgColour);
               if( notif_has_been_read(job) ) {
                  cam.setTextColor(getResources().getColor(R.color.notificationReadText));
                  msg.setTextColor(getResources().getColor(R.color.notificationReadText));
                  tm.setTextColor(getResources().getColor(R.color.notificationReadText));
                  cam.setTypeface(null, Typeface.NORMAL);
               } else {
                  cam.setTextColor(getResources().getColor(R.color.notificationNormalText));
                  msg.setTextColor(getResources().getColor(R.color.notificationNormalText));
                  tm.setTextColor(getResources().getColor(R.color.notificationNormalText));
                  cam.setTypeface(null, Typeface.BOLD);
               }
               if( job != null ) {
                  msg.setText(job.getString("short_msg"));
                  String time = job.getString("time");
                  String tmstr = parse_hour(time);
                  tm.setText(tmstr);
                  msg.setPadding(20, 0, 5, 0);
                  cam.setPadding(20, 0, 5, 0);
                  tm.setPadding(0, 0, 5, 0);
               }
            } catch( JSONException e ) {}
         }
         return row;
      }
   }

  /**
   * Maps a day difference to a label: 0 is Today, 1 is Yesterday, 2 to 7 is the weekday's full
   * name in the default locale, and anything else is an empty string.
   */
  private String get_weekday(Calendar then, long diff) { // diff can be positive or negative
      String the_day = "";
      String weekday_name;
      if( diff <= 7 && diff >= 0)
         switch( (int)diff ) {
         default:
            weekday_name = then.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
            the_day = weekday_name;
            break;
         case 1: the_day = "Yesterday"; break;
         case 0: the_day = "Today"; break;
         }
      else if( diff <= 1 && diff >= 0)
         switch( (int)diff ) {
         default: break;
         case 1: the_day = "Yesterday"; break;
         case 0: the_day = "Today"; break;
         }
      return the_day;
   }
}
