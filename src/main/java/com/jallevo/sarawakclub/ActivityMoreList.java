/*
 * Shows the content items of one category, fetched from the server with the user id and session
 * stored in the local SQLite table mst_user_setting. onCreate opens the database, reads the stored
 * user row, binds the RecyclerView to the shared upcomingLists and then starts
 * retrieveUpcomingListsAsync. Its background step does the HTTP request and leaves its outcome in
 * the fields status, is_login, status_message and jsonStr. onPostExecute reads those fields on the
 * main thread and either fills the list or, when the server rejects the session, deletes the
 * stored user row and sends the user to ActivityCheckIn. Tapping a row opens ActivityEventDetails
 * for that item.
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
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

public class ActivityMoreList extends AppCompatActivity {

    /**
     * Set on the background thread and read in onPostExecute: status is true when the request and
     * parse finished without an exception, and is_login is true when the server's session status
     * was "YES".
     */
    boolean status = false;
    boolean is_login = false;

    /**
     * Toast text: empty after an accepted session, the server's message after a rejected one, and
     * "Connection Fail" after any exception.
     */
    String status_message = "";
    /**
     * Hold the status and message of the last element of the response's "session" array.
     */
    String sessionStatus = "";
    String sessionMessage = "";

    private Context context;
    private Activity activty;

    /**
     * These stay null when mst_user_setting has no row, and string concatenation then puts the
     * text "null" into the request URL.
     */
    private String userID, userFullname, userName, userEmail, userLoginStatus;
    private String userSession;
    private String userLoginMessage;

    private RecyclerView verticalRecyclerView;
    private VerticalAdapter upcomingAdapter;
    /**
     * The adapter holds this same list object, so clearing or adding here changes what it shows
     * once it is notified.
     */
    private ArrayList<eventLists> upcomingLists;

    /**
     * Null when the intent has no extras, in which case it is sent as "null" in the id parameter.
     */
    private String catID;

    private SQLiteDatabase mydb;

    /**
     * Raw response body, kept only when the session was accepted; initializeView parses it a
     * second time.
     */
    private String jsonStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_more);
        context = this;

        setTitle("Upcoming Events");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            catID = extras.getString("catID");
        }

        // Must run before getUserDetails and the task, because both use mydb.
        initDB();

        upcomingLists = new ArrayList<>();
        verticalRecyclerView = (RecyclerView) findViewById(R.id.viewmore);
        upcomingAdapter = new VerticalAdapter(upcomingLists);
        // A grid with a span count of 1 lays the items out as a single-column list.
        GridLayoutManager verticalLayout = new GridLayoutManager(context, 1);
        verticalRecyclerView.setLayoutManager(verticalLayout);
        verticalRecyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 5, false));
        verticalRecyclerView.setAdapter(upcomingAdapter);

        // Runs before the task starts, so userID and userSession are already set when the
        // background thread builds the URL.
        getUserDetails();

        new retrieveUpcomingListsAsync().execute();
    }

    private void initDB() {
        // Lifts the StrictMode checks for the main thread so the database can be opened and
        // queried there without policy violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mydb = openOrCreateDatabase("sarawakclub_db", Context.MODE_PRIVATE, null);
    }

    private void getUserDetails() {
        // Only the first row is read, even if the table holds more than one.
        Cursor c = mydb.rawQuery("SELECT * FROM mst_user_setting", null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            userID = c.getString(c.getColumnIndex("user_id"));
            userSession = c.getString(c.getColumnIndex("session_id"));
            userName = c.getString(c.getColumnIndex("user_name"));
            userLoginStatus = c.getString(c.getColumnIndex("user_is_login"));
            userFullname = c.getString(c.getColumnIndex("user_fullname"));
        }
        if (c != null) {
            c.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on the background thread from doInBackground. The list is cleared first, so a repeated
     * load does not append duplicates.
     */
    private void retrieveUpcomingLists()
    {
        upcomingLists.clear();

        URL url = null;
        HttpURLConnection conn = null;
        InputStream iStream = null;
        String line1 = "";

        // The request carries the category as id, the user id as u and the session as s.
        String requestUrl = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/retrieve_contents_by_cat.php?id=" + catID + "&u=" + userID + "&s=" + userSession;

        try {
            // Log the URL without the session id
            Log.d("Url=", requestUrl.substring(0, requestUrl.indexOf("&s=")));
            url = new URL(requestUrl);
            conn = (HttpURLConnection)url.openConnection();
            iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));

            Log.d("SarawakClub", "Connected Server");

            StringBuilder strBuild = new StringBuilder();
            String line;
            // readLine strips line breaks, so the lines are joined with no separator; JSON still
            // parses when its breaks fall between tokens.
            while ((line = bReader.readLine()) != null){
                strBuild.append(line);
            }
            line1 = strBuild.toString();
            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());

            Log.d("SarawakClub", "Disconnected Server");

            String jsonS = line1;
            JSONObject jObject = new JSONObject(jsonS);

            // If the "session" key is missing, this throws JSONException, which the final catch
            // turns into status false and "Connection Fail".
            JSONArray sessionArray = jObject.getJSONArray("session");
            for (int j = 0; j < sessionArray.length(); j++) {
                JSONObject sessionObject = sessionArray.getJSONObject(j);
                sessionStatus = sessionObject.getString("status");
                sessionMessage = sessionObject.getString("message");
            }

            // Only the exact, case-sensitive "YES" accepts the session; any other value takes the
            // logout path in onPostExecute.
            if(sessionStatus.equals("YES")) {
                JSONArray upcomingArray = jObject.getJSONArray("content");
                // The loop only logs titles, but getString throws when an item has no title, so a
                // malformed "content" array fails here before jsonStr is saved.
                for (int j = 0; j < upcomingArray.length(); j++) {
                    JSONObject contentObject = upcomingArray.getJSONObject(j);
                    String title = contentObject.getString("title");
                    Log.d("Json String", "Upcoming Title: " + title);
                }
                jsonStr = line1;
                is_login = true;
                status_message = "";
            }
            else {
                is_login = false;
                status_message = sessionMessage;
            }

            // Reached for both accepted and rejected sessions, so status alone does not mean the
            // list can be shown.
            status = true;
        }
        catch (MalformedURLException e) {
            Log.e("SarawakClub", "URL Malformed ", e);
            e.printStackTrace();

            status = false;
            status_message = "Connection Fail";
        }
        catch (ProtocolException e) {
            Log.e("SarawakClub", "Protocal Exception ", e);
            e.printStackTrace();

            status = false;
            status_message = "Connection Fail";
        }
        catch (IOException e) {
            Log.e("SarawakClub", "IO Exception ", e);
            e.printStackTrace();

            status = false;
            status_message = "Connection Fail";
        }
        catch (Exception e){
            Log.e("SarawakClub", "Exception ", e);
            e.printStackTrace();

            status = false;
            status_message = "Connection Fail";
        }
    }

    /**
     * Runs on the main thread from onPostExecute. Each item needs all six keys; if one is missing,
     * the loop stops with the items added so far still in the list and the notify call skipped.
     */
    private void initializeView() {
        try {
            JSONObject jObject = new JSONObject(jsonStr);
            JSONArray upcomingArray = jObject.getJSONArray("content");
            for (int j = 0; j < upcomingArray.length(); j++) {
                JSONObject contentObject = upcomingArray.getJSONObject(j);
                String title = contentObject.getString("title");
                // The response keys map to the constructor in order: "date" becomes datetime and
                // "cover_photo" becomes cover_url.
                upcomingLists.add(new eventLists(contentObject.getString("id"), contentObject.getString("title"),
                        contentObject.getString("content"), contentObject.getString("author"),
                        contentObject.getString("date"), contentObject.getString("cover_photo")));
                Log.d("initialize", "Upcoming: " + title);
            }

            Log.d("SarawakClub", "UpcomingListCount " + upcomingLists.size());
            upcomingAdapter.notifyDataSetChanged();
        }
        catch (JSONException e) {
            Log.e("Exception", "Error: " + e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in initDB. onPostExecute also uses it, so a load still running
        // keeps it open until its onPostExecute ends.
        if(mydb.isOpen()) {
            mydb.close();
        }
        super.onDestroy();
    }

    /**
     * Binds each eventLists item to a row of item_viewmore_v2 and reads the activity's list
     * through dataSet.
     */
    public class VerticalAdapter extends RecyclerView.Adapter<VerticalAdapter.MyViewHolder> {
        private ArrayList<eventLists> dataSet;

        public VerticalAdapter(ArrayList<eventLists> data) {
            this.dataSet = data;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_viewmore_v2, parent, false);

            MyViewHolder myViewHolder = new MyViewHolder(view);
            return myViewHolder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {

            final eventLists item = dataSet.get(position);

            final ImageView evtImage = holder.evtImage;
            final TextView evtName = holder.evtName;
            final TextView evtDate = holder.evtDate;
            final TextView evtDesc = holder.evtDesc;

            evtName.setText(item.getTitle());
            evtDate.setText(item.getDatetime());
            evtDesc.setText(item.getContent());

            // An empty cover path shows the app logo. Otherwise the path is appended to
            // url_images: a cover of "a.jpg" loads url_images + "a.jpg".
            if(dataSet.get(position).getCover_url().equals("")) {
                GlideApp.with(context)
                        .load(R.drawable.logo)
                        .centerInside()
                        .into(evtImage);
            }
            else {
                String imageUrl = getString(R.string.url_images) + dataSet.get(position).getCover_url();

                Log.d("SarawakClub", "Image Url : " + imageUrl);
                GlideApp.with(context)
                        .load(imageUrl)
                        .fitCenter()
                        .centerInside()
                        .into(evtImage);
            }
        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            TextView evtName, evtDate, evtDesc;
            ImageView evtImage;

            public MyViewHolder(final View itemView) {
                super(itemView);
                evtName = (TextView) itemView.findViewById(R.id.viewmore_list_title);
                evtDate = (TextView) itemView.findViewById(R.id.viewmore_list_date);
                evtDesc = (TextView) itemView.findViewById(R.id.viewmore_list_desc);
                evtImage = (ImageView) itemView.findViewById(R.id.viewmore_list_cover);

                // The position is looked up when the row is clicked rather than when it is bound,
                // so a recycled holder opens its current item.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(ActivityMoreList.this, ActivityEventDetails.class);
                        // The title and id are passed to ActivityEventDetails under the keys
                        // "_name" and "_id".
                        i.putExtra("_name", dataSet.get(getAdapterPosition()).getTitle());
                        i.putExtra("_id", dataSet.get(getAdapterPosition()).getId());
                        startActivity(i);
                    }
                });
            }
        }
    }

    /**
     * Holds the six strings from one "content" object; the adapter shows title, datetime, content
     * and the cover, and does not show author.
     */
    private class eventLists extends ArrayList {

        private String id, title, content, author, datetime, cover_url;

        public eventLists(String id, String title, String content, String author, String datetime, String cover_url) {
            this.id = id;
            this.title = title;
            this.content = content;
            this.author = author;
            this.datetime = datetime;
            this.cover_url = cover_url;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public String getDatetime() {
            return datetime;
        }

        public void setDatetime(String datetime) {
            this.datetime = datetime;
        }

        public String getCover_url() {
            return cover_url;
        }

        public void setCover_url(String cover_url) {
            this.cover_url = cover_url;
        }
    }

    /**
     * Shows a blocking dialog, fetches the list off the main thread, then applies the outcome on
     * the main thread.
     */
    private class retrieveUpcomingListsAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Keeps the database open until onPostExecute, even if onDestroy closes it first.
            mydb.acquireReference();

            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            retrieveUpcomingLists();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The dialog is dismissed before any branch, so it closes on success, on logout and on
            // connection failure.
            // A destroyed screen has already lost the dialog's window.
            if (!isDestroyed()) progressDialog.dismiss();

            // Three outcomes: accepted session fills the list, rejected session logs out, and a
            // failed request only shows "Connection Fail".
            if(status) {
                if(is_login) {
                    initializeView();
                }
                else {
                    Toast toast = Toast.makeText(context, status_message + ". Logging Out...", Toast.LENGTH_SHORT);
                    toast.show();

                    // Removing the stored user row means later reads of mst_user_setting find no
                    // session.
                    mydb.execSQL("DELETE FROM mst_user_setting");

                    // The 2000 ms delay leaves the toast visible before the switch. CLEAR_TASK
                    // with NEW_TASK removes the current task, so ActivityCheckIn becomes its only
                    // screen.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(context, ActivityCheckIn.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    }, 2000);
                }
            }
            else {
                Toast toast = Toast.makeText(context, status_message, Toast.LENGTH_SHORT);
                toast.show();
            }

            // Pairs with acquireReference in onPreExecute. If onDestroy already called close, this
            // release drops the last reference and closes the database.
            mydb.releaseReference();
            super.onPostExecute(aVoid);
        }
    }
}
