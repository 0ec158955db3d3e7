/*
 * Shows one event's details: the event id and name from the launching intent, and the logged-in
 * user and session from a local SQLite settings table, are used to request the event from the
 * server. The request runs on a background thread inside RetrieveEventDetailsAsync, which stores
 * the JSON and result flags in activity fields that onPostExecute then reads to fill the cover,
 * the text views and a horizontal strip of extra photos. A session reply other than "YES" clears
 * the stored user and sends the app back to the check-in screen. The database handle is opened in
 * onCreate, closed in onDestroy, and held open for the duration of the task.
 */
package com.jallevo.sarawakclub;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEventDetails extends AppCompatActivity {
    private Activity activty;
    TextView title,datetime,content,author;
    FloatingActionButton closeview;
    ImageView cover;

    /**
     * Filled from the "_id" extra; if no extras arrive it stays empty and the request goes out
     * with an empty id parameter.
     */
    String _id = "";
    String _name = "";
    String _date = "";
    String _desc = "";
    String _author = "";
    /**
     * Every non-empty sub-photo path from the reply, each followed by a comma, e.g.
     * "a.jpg,b.jpg,"; it is handed whole to PhotoPreview.
     */
    String photo_url_pass = "";

    private RecyclerView subPhotoRecycle;
    private HorizontalAdapter subPhotoAdapter;
    /**
     * The same list object is shared with subPhotoAdapter, so rows added in retrieveEventDetails
     * show up once the adapter is notified.
     */
    private ArrayList<subPhotoArray> subPhotoLists;

    private String userID;
    private String userName;
    private String userEmail;
    private String userMobile;
    private String userCoverPhoto;
    private String userFullname;
    private String userGender;
    private String userNation;
    private String userDOB;
    private String userLoginMessage;
    private String userLoginStatus;
    private String userSession;
    private String userStatus;

    String sessionStatus = "";
    String sessionMessage = "";

    /**
     * Set on a background thread in retrieveEventDetails and read on the main thread in
     * onPostExecute: status means the reply was fetched and parsed, and is_login means the session
     * was accepted.
     */
    boolean status = false;
    boolean is_login = false;
    String status_message = "";
    /**
     * Raw reply body, kept so initializeView can parse the content again on the main thread.
     */
    private String jsonStr;

    private Context context;
    private SQLiteDatabase mydb;
    /**
     * Delay in milliseconds before the check-in screen opens after a rejected session.
     */
    private static int TIME_OUT = 2000;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_details);
        context = this;
        // Must come before getUserDetails, which queries mydb.
        initDB();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            _name = extras.getString("_name");
            _id = extras.getString("_id");
        }
        setTitle(_name);

        cover = (ImageView)findViewById(R.id.evt_cover_img);
        title = (TextView)findViewById(R.id.evt_title);
        datetime = (TextView)findViewById(R.id.evt_date);
        content = (TextView)findViewById(R.id.evt_desc);

        // The list and adapter are built before the task starts, so the background fill always has
        // a list to add to.
        subPhotoLists = new ArrayList<>();
        subPhotoRecycle = (RecyclerView) findViewById(R.id.event_other_img);
        subPhotoAdapter = new HorizontalAdapter(subPhotoLists);
        LinearLayoutManager horizontalLayout = new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL, false);
        subPhotoRecycle.setLayoutManager(horizontalLayout);
        subPhotoRecycle.setAdapter(subPhotoAdapter);
        subPhotoRecycle.setFocusable(false);
        subPhotoRecycle.addItemDecoration(new LinePagerIndicatorDecoration());

        closeview = (FloatingActionButton)findViewById(R.id.close_view) ;
        closeview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // User id and session must be loaded before the task runs, because the request URL is
        // built from them.
        getUserDetails();
        new RetrieveEventDetailsAsync().execute();

    }// End of Oncreate


    private void initDB() {
        // Loosens the StrictMode thread checks for the calling thread before the database is
        // opened.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mydb = openOrCreateDatabase("sarawakclub_db", Context.MODE_PRIVATE, null);
    }// End of Database

    /**
     * Uses only the last row of mst_user_setting; if the table is empty, the fields stay null and
     * the URL later carries "u=null&s=null" through string concatenation.
     */
    private void getUserDetails(){
        Cursor c;
        c = mydb.rawQuery("SELECT * FROM mst_user_setting", null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToLast();
                this.userID = c.getString(c.getColumnIndex("user_id"));
                this.userSession = c.getString(c.getColumnIndex("session_id"));
                this.userName = c.getString(c.getColumnIndex("user_name"));
                this.userLoginStatus = c.getString(c.getColumnIndex("user_is_login"));
                this.userFullname = c.getString(c.getColumnIndex("user_fullname"));
            }
        }
        if (c != null) {
            c.close();
        }
    }// End of Get User Details
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }// End of Overiding Menu

    private void retrieveEventDetails() {
        // Built from two string resources plus the event id, user id and session as query
        // parameters, in that order; the log line below cuts at "&s=", so that parameter must stay
        // last.
        String requestUrl = this.getString(R.string.url_address_lh)+this.getString(R.string.url_main_ver)+"private/retrieve_content.php?id="+_id+"&u="+this.userID+"&s="+this.userSession;

        try {
            // The session id is left out of the log
            Log.d("EVENTDETAILUrl=",requestUrl.substring(0, requestUrl.lastIndexOf("&s=")));
            URL url = new URL(requestUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            Log.d("EVENTDETAIL","Connected Server");
            StringBuilder strBuild = new StringBuilder();
            String line;
            // readLine drops line breaks, so a reply spread over several lines is joined with no
            // separator before parsing.
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }
            String jsonS = strBuild.toString();//It is json string
            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());
            Log.d("EVENTDETAIL","Disconnected Server");

            JSONObject jObject = new JSONObject(jsonS);
            JSONArray sessionArray = jObject.getJSONArray("session");

            // When there are several session entries, only the last one's status and message
            // remain; an empty array leaves the earlier values, "" at first, so the check below
            // fails.
            for (int j = 0; j < sessionArray.length(); j++) {
                JSONObject oj = sessionArray.getJSONObject(j);
                sessionStatus = oj.getString("status");
                sessionMessage = oj.getString("message");
            }
            // The match is exact and case-sensitive; any other status, such as "yes", is handled
            // as a rejected session.
            if(sessionStatus.equals("YES")) {
                JSONArray jArray = jObject.getJSONArray("content");
                JSONArray photoArray = jObject.getJSONArray("sub_photo");
                // The content entries are only logged here; initializeView reads them into the
                // views.
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject oj = jArray.getJSONObject(i);
                    String id = oj.getString("id");
                    Log.d("EVENTDETAIL", "this id is" + id);
                }

                for (int i = 0; i < photoArray.length(); i++) {
                    JSONObject oj = photoArray.getJSONObject(i);
                    String photourl = oj.getString("photo_url");
                    // Empty paths are skipped, so they never reach the strip or photo_url_pass.
                    if (!photourl.isEmpty()) {
                        subPhotoLists.add(new subPhotoArray(oj.getString("photo_url")));
                        photo_url_pass +=oj.getString("photo_url")+",";
                        Log.d("EVENTDETAIL", "photo array : " + photourl+" the array size : "+subPhotoLists.size());
                        Log.d("EVENTDETAIL", "photo array : " + photo_url_pass);
                    }
                }
                // Content was accepted, so onPostExecute fills the view and clears any earlier
                // message.
                this.is_login = true;
                this.status_message = "";
            }else{
                this.is_login = false;
                this.status_message = this.sessionMessage;
            }
            // Reached for both accepted and rejected sessions; status true only means the reply
            // was fetched and parsed.
            this.jsonStr = jsonS;
            this.status = true;
        } catch (MalformedURLException e) {
            Log.e("SarawakClub", "URL Malformed ", e);
            e.printStackTrace();
            this.status = false;
            this.status_message = "Connection Fail";
        } catch (ProtocolException e) {
            Log.e("SarawakClub", "Protocal Exception ", e);
            e.printStackTrace();
            this.status = false;
            this.status_message = "Connection Fail";
        } catch (IOException e) {
            Log.e("SarawakClub", "IO Exception ", e);
            e.printStackTrace();
            this.status = false;
            this.status_message = "Connection Fail";
        } catch (Exception e) {
            Log.e("SarawakClub", "Exception ", e);
            e.printStackTrace();
            this.status = false;
            this.status_message = "Connection Fail";
        }
    }// End of Retrive Event Details

    /**
     * Runs on the main thread after a successful, accepted request, so it may touch the views.
     */
    private void initializeView() {
        Log.d("EVENTDETAIL","INITIALIZING VIEW");
        try {
            JSONObject jObject = new JSONObject(jsonStr);
            JSONArray jArray = jObject.getJSONArray("content");
            // Each content entry overwrites the same views, so with several entries the last one
            // is shown.
            for (int i=0; i < jArray.length(); i++)
            {
                JSONObject oj2 = jArray.getJSONObject(i);
                oj2.getString("id");
                title.setText(oj2.getString("title"));
                content.setText(oj2.getString("content"));
                datetime.setText(oj2.getString("date"));

                String imageURL = oj2.getString("cover_photo");

                // An empty cover_photo shows the app logo; otherwise the path is prefixed with the
                // url_images resource, e.g. "x.jpg" becomes that base followed by "x.jpg".
                if(imageURL.equals("")) {
                    GlideApp.with(getApplicationContext())
                            .load(R.drawable.logo)
                            .centerInside()
                            .into(cover);
                }else{
                    String imageUrl = this.getString(R.string.url_images) + imageURL;
                    Log.d("EVENTDETAIL","Cover Image Url : "+imageUrl);
                    GlideApp.with(getApplicationContext())
                            .load(imageUrl)
                            .fitCenter()
                            .centerInside()
                            .into(cover);
                }
            }

        } catch (JSONException e) {
            // A parse error stops the loop; views set before it keep their text and the rest keep
            // their layout defaults.
            Log.e("Exception", "Error: " + e);
        }
    }// End of Initialize View

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    @Override
    protected void onDestroy() {
        // Drops this activity's reference to the database; if the task still holds its own
        // reference, the real close happens at releaseReference in onPostExecute.
        if(mydb.isOpen()){
            mydb.close();
        }
        super.onDestroy();
    }// End of Destroy this Activity

    //====================================== CLASS MODEL =============================================//
    public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.MyViewHolder> {
        /**
         * Refers to the list passed in, not a copy, so changes to subPhotoLists show on the next
         * notify.
         */
        private ArrayList<subPhotoArray> dataSet;
        @Override
        public HorizontalAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event_other_photo, parent, false);
            MyViewHolder myViewHolder = new MyViewHolder(view);
            return myViewHolder;
        }
        public HorizontalAdapter(ArrayList<subPhotoArray> data) {
            this.dataSet = data;
        }
        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int listPosition) {
            ImageView eventImg = holder.otherImg;

            // Same rule as the cover: an empty path loads the logo and any other path is appended
            // to the url_images base.
            if(dataSet.get(listPosition).getPhoto_url().equals("")) {
                GlideApp.with(getApplicationContext())
                        .load(R.drawable.logo)
                        .centerInside()
                        .into(eventImg);
            }else{
                String imageUrl = getString(R.string.url_images) + dataSet.get(listPosition).getPhoto_url();
                Log.d("EVENTDETAIL","Photo Array Image Url : "+imageUrl);
                GlideApp.with(getApplicationContext())
                        .load(imageUrl)
                        .fitCenter()
                        .centerInside()
                        .into(eventImg);
            }
        }

        @Override
        public int getItemCount() {
            // Follows the shared list, so the strip is empty until photos are added and
            // notifyDataSetChanged runs.
            return dataSet.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView otherImg;
            public MyViewHolder(View itemView) {
                super(itemView);
                this.otherImg = (ImageView) itemView.findViewById(R.id.item_other_img);
                // Every item sends the full comma-separated photo_url_pass, not the tapped item's
                // own path, so all items open the preview with the same extra.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(v.getContext(),PhotoPreview.class);
                        i.putExtra("uri",photo_url_pass);
                        startActivity(i);
                    }
                });
            }
        }
    }//OtherPhoto ADAPTER
    /**
     * One sub-photo entry; only the photo_url field is read by the adapter.
     */
    private class subPhotoArray extends ArrayList{
        private String photo_url;
        public subPhotoArray(String photo_url) {
            this.photo_url = photo_url;
        }
        public String getPhoto_url() {
            return photo_url;
        }

        public void setPhoto_url(String photo_url) {
            this.photo_url = photo_url;
        }

    }//Other Photo Item List
    //====================================== END MODEL =============================================//

    //====================================== ASYNCTASK ===============================================//
    public class RetrieveEventDetailsAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog pDialog;
        @Override
        protected void onPreExecute() {
            // Not cancelable, so the user cannot dismiss it while the request is in flight.
            pDialog = new ProgressDialog(ActivityEventDetails.this);
            pDialog.setTitle("Retrieving Product Detail");
            pDialog.setMessage("Please Wait...");
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
            super.onPreExecute();
            // Keeps the database open until onPostExecute, even if onDestroy closes it first.
            mydb.acquireReference();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs the network call and parsing off the main thread; results come back only
            // through the activity fields.
            retrieveEventDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A destroyed screen has already lost the dialog's window.
            if (!isDestroyed()) pDialog.dismiss();

            // Three outcomes: a failed request shows status_message, an accepted session fills the
            // view, and a rejected session logs the user out.
            if (status) {
                if (is_login){
                    initializeView();
                    subPhotoAdapter.notifyDataSetChanged();
                }else{
                    Toast toast = Toast.makeText(context,status_message+". Logging Out...",Toast.LENGTH_SHORT);
                    toast.show();
                    // Removes every stored user row, so the next screen opens with no saved login.
                    mydb.execSQL("DELETE FROM mst_user_setting");
                    // Waits TIME_OUT, 2000 ms, so the toast can be read; the new task flags
                    // together with clear-task leave ActivityCheckIn as the only screen.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent i =new Intent(context,ActivityCheckIn.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    },TIME_OUT);
                }
            }else{
                Toast toast = Toast.makeText(getApplicationContext(),status_message,Toast.LENGTH_SHORT);
                toast.show();
            }
            // Pairs with the acquireReference in onPreExecute; it runs on every path, so the
            // database closes once both the activity and the task are done with it.
            mydb.releaseReference();
            super.onPostExecute(aVoid);
        }
    }// End of Grab in Background
}
