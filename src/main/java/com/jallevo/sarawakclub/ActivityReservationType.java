/*
 * Lists the facilities of one category, given by the _name and _catID intent extras, and lets the
 * user pick one to open ActivitySelectDate. Each onResume starts retrieveFacilitiesListAsync. On
 * the UI thread it empties the list and shows a spinner. retrieveFacilitiesList then fetches JSON
 * in the background, using the user ID and session from the last row of the local mst_user_setting
 * table. onPostExecute fills the list through initializeView, logs the user out if the server
 * rejects the session, or shows the error. The fields status, is_login, status_message and jsonStr
 * carry the result from the background thread to onPostExecute.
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
import android.widget.ImageButton;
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

public class ActivityReservationType extends AppCompatActivity {
    private SQLiteDatabase mydb;

    //Set Entry Variables
    String _name="",_catID="";
    private Context context;
    private Activity activty;
    //Set Variables
    private String userID,userSession,userName,userEmail,userDOB,
            userNation;
    private String userGender,userMobile,userCoverPhoto,userFullname;
    private String userLoginStatus,userLoginMessage;
    private String userStatus;

    //Set Facilities list variables
    private RecyclerView facilitiesRecyclerView;
    /**
     * This same list object is handed to facilitiesAdapter, so any clear or add here must be
     * followed by notifyDataSetChanged on the UI thread.
     */
    private ArrayList<facilitiesArray> facilitiesLists;
    private VerticalAdapter facilitiesAdapter;

    //Set main variables
    private String jsonStr;

    //Set HTTP Variables
    String sessionStatus = "";
    /**
     * Taken from the last element of the reply's "session" array; only "YES" counts as an accepted
     * session.
     */
    String sessionMessage= "";

    /**
     * Results of retrieveFacilitiesList for onPostExecute. status tells whether a reply was
     * fetched and parsed, is_login whether the session was accepted, and status_message holds the
     * text to show when either is false.
     */
    boolean status = false;
    boolean is_login = false;
    String status_message= "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserve_type);

        //System Setting
        context = this;
        activty = this;
        // Shows the Up arrow, which onOptionsItemSelected maps to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //FacilityType Variables
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            _name = extras.getString("_name");
            _catID = extras.getString("_catID");
        }

        //Set Title
        this.setTitle(_name);

        Log.d("FacilityType : ",_catID);

        //Set Facilities Recycle View
        facilitiesLists = new ArrayList<>();
        facilitiesRecyclerView = findViewById(R.id.reservation_type_list);

        facilitiesAdapter = new VerticalAdapter(facilitiesLists);
        // A grid with one column, so the facilities appear as a plain vertical list.
        RecyclerView.LayoutManager verticalLayout = new GridLayoutManager(context, 1);
        facilitiesRecyclerView.setLayoutManager(verticalLayout);
        facilitiesRecyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 5, false));
        facilitiesRecyclerView.setAdapter(facilitiesAdapter);

        //Initialize DB
        initDB();
        // getUserDetails must follow initDB, which opens mydb. Both finish before onResume starts
        // the first load, which reads userID and userSession.
        getUserDetails();
    }

    /**
     * Besides opening the database, this relaxes the thread policy. The network request itself
     * still runs on the AsyncTask's background thread.
     */
    private void initDB() {
        //permitted any network action
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mydb = this.openOrCreateDatabase("sarawakclub_db", MODE_PRIVATE, null);
    }

    /**
     * Reads only the last row of mst_user_setting. With an empty table the user fields stay null,
     * and string concatenation puts the text "null" into the request URL for them.
     */
    private void getUserDetails() {
        Cursor data = mydb.rawQuery("SELECT * FROM mst_user_setting",null);

        if(data != null){
            if(data.getCount()>0){
                data.moveToLast();
                userID = data.getString(data.getColumnIndex("user_id"));
                userSession = data.getString(data.getColumnIndex("session_id"));
                userName = data.getString(data.getColumnIndex("user_name"));
                userLoginStatus = data.getString(data.getColumnIndex("user_is_login"));
                userFullname = data.getString(data.getColumnIndex("user_fullname"));
            }
        }
        if (data != null) {
            data.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on the background thread of retrieveFacilitiesListAsync and touches no views. It only
     * sets status, is_login, status_message and this.jsonStr, which onPostExecute reads.
     */
    private void retrieveFacilitiesList(){
        String requestUrl  = getString(R.string.url_address_lh)+getString(R.string.url_main_ver)+"private/retrieve_facilities.php?id="+_catID+"&u="+userID+"&s="+userSession;

        try {
            // The session is masked by replacing its "&s=" parameter text before the URL is
            // logged.
            Log.d("FacilityType Url=",requestUrl.replace("&s="+userSession, "&s=***"));
            URL url = new URL(requestUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            Log.d("SarawakClub","Connected Server");

            StringBuilder strBuild = new StringBuilder();
            String line;
            while ((line = bReader.readLine()) != null){
                strBuild.append(line);
            }
            String jsonStr = strBuild.toString();
            conn.disconnect();
            iStream.close();
            strBuild.delete(0,strBuild.length());
            Log.d("SarawakClub","Disconnected Server");

            //Parse session response
            JSONObject jObject = new JSONObject(jsonStr);
            JSONArray sessionArray = jObject.getJSONArray("session");
            // Each element overwrites sessionStatus and sessionMessage, so with several elements
            // the last one decides.
            for (int j = 0; j < sessionArray.length(); j++) {
                JSONObject sessionObject = sessionArray.getJSONObject(j);
                sessionStatus = sessionObject.getString("status");
                sessionMessage = sessionObject.getString("message");
            }

            if (sessionStatus.equals("YES")) {
                // This loop only logs each name; the list shown on screen is built later from the
                // stored jsonStr on the UI thread. A "YES" reply without a "facilities" array
                // throws here and is reported as "Connection Fail".
                JSONArray facilitiesArray = jObject.getJSONArray("facilities");
                for (int j = 0; j < facilitiesArray.length(); j++) {
                    JSONObject contentObject = facilitiesArray.getJSONObject(j);
                    String title = contentObject.getString("name");
                    Log.d("FacilityType", "facilities: " + title + "   successful get");
                }
                is_login = true;
                status_message = "";
            } else {
                // A rejected session still counts as a successful fetch, because status becomes
                // true below. onPostExecute therefore takes the logout path with the server's
                // message.
                is_login = false;
                status_message = sessionMessage;
            }

            // The local jsonStr shadows the field, so this copies it over for initializeView to
            // parse again on the UI thread.
            this.jsonStr=jsonStr;
            status = true;

        } catch (MalformedURLException e) {
            // Every failure sets status false with "Connection Fail" and leaves is_login and
            // jsonStr from the previous run; JSON errors fall through to the last handler.
            Log.e("SarawakClub","URL Malformed ",e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (ProtocolException e) {
            Log.e("SarawakClub", "Protocal Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
        catch (IOException e) {
            Log.e("SarawakClub","IO Exception ",e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
        catch (Exception e) {
            Log.e("SarawakClub","Exception ",e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
    }

    /**
     * Must run on the UI thread after a successful load, because it changes the adapter's list.
     * Each facility needs all seven string fields. A missing one throws JSONException and stops
     * the loop, and rows added before it stay in the list.
     */
    private void initializeView() {
        try {
            JSONArray facilitiesArray;
            JSONObject jObject = new JSONObject(jsonStr);
            facilitiesArray = jObject.getJSONArray("facilities");

            for (int j = 0; j < facilitiesArray.length(); j++) {
                JSONObject contentObject = facilitiesArray.getJSONObject(j);
                facilitiesLists.add(new facilitiesArray(
                        contentObject.getString("id"),
                        contentObject.getString("name"),
                        contentObject.getString("description"),
                        contentObject.getString("operation_hour"),
                        contentObject.getString("cover_photo"),
                        contentObject.getString("booking_day_start"),
                        contentObject.getString("booking_day_end")
                ));
            }
            Log.d("FacilityType","FacilityTypecount :  "+facilitiesLists.size());
            facilitiesAdapter.notifyDataSetChanged();
        }catch (JSONException e) {
            Log.e("Exception","Error: "+e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A load starts on every resume, so coming back from ActivitySelectDate refreshes the
        // list. onPreExecute empties it first, so the rows are not duplicated.
        new retrieveFacilitiesListAsync().execute();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (mydb.isOpen()) {
            mydb.close();
        }
        super.onDestroy();
    }

    /**
     * Keeps the activity's facilitiesLists itself, not a copy, so getItemCount and binding always
     * follow that list's current contents.
     */
    public class VerticalAdapter extends RecyclerView.Adapter<VerticalAdapter.MyViewHolder> {

        private ArrayList<facilitiesArray> dataSet;

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_reserve_type, parent, false);
            MyViewHolder myViewHolder = new MyViewHolder(v);
            return myViewHolder;
        }

        /**
         * Caches the five row views, looked up once for each inflated item_reserve_type layout.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView facilityName;
            TextView facilityOperationHr;
            TextView facilityDescription;
            ImageView facilityCover;
            ImageButton facilitySelectBtn;

            public MyViewHolder(View itemView) {
                super(itemView);
                this.facilityName = (TextView) itemView.findViewById(R.id.type_name);
                this.facilityOperationHr = (TextView) itemView.findViewById(R.id.type_hour);
                this.facilityDescription = (TextView) itemView.findViewById(R.id.type_status);
                this.facilityCover = (ImageView) itemView.findViewById(R.id.type_img);
                this.facilitySelectBtn = (ImageButton) itemView.findViewById(R.id.type_button);
            }
        }

        public VerticalAdapter(ArrayList<facilitiesArray> data) {
            this.dataSet = data;
        }

        @Override
        public void onBindViewHolder(VerticalAdapter.MyViewHolder holder, final int listPosition) {

            final facilitiesArray data = dataSet.get(listPosition);

            TextView typeName = holder.facilityName;
            TextView typeHour = holder.facilityOperationHr;
            TextView typeStatus = holder.facilityDescription;
            ImageView typeCover = holder.facilityCover;
            ImageButton typeBtn = holder.facilitySelectBtn;

            typeName.setText(data.getName());
            typeHour.setText(data.getOperation_hr());
            typeStatus.setText(data.getDescription());
            // _catID is fixed for the whole screen, so either every row's button is hidden or none
            // is. INVISIBLE still keeps the button's space in the row.
            if(_catID.equals("3"))
                typeBtn.setVisibility(View.INVISIBLE);

            // An empty cover_photo shows the bundled logo; otherwise the stored name is appended
            // to the url_images_admin base to form the image address.
            if(dataSet.get(listPosition).getCover_photo().equals("")){
                GlideApp.with(context)
                        .load(R.drawable.logo)
                        .centerInside()
                        .into(typeCover);
            }else{
                String imageUrl = getString(R.string.url_images_admin)+dataSet.get(listPosition).getCover_photo();
                Log.d("FacilityType", "Image Url : "+imageUrl);
                GlideApp.with(context)
                        .load(imageUrl)
                        .fitCenter()    // scale to fit entire image within ImageView
                        .centerInside() // scale down large images that don't fit within ImageView
                        .into(typeCover);
            }

            // Passes the tapped facility's name, id, cover photo and booking day start and end to
            // ActivitySelectDate as string extras.
            typeBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(context, ActivitySelectDate.class);
                    i.putExtra("_facname", dataSet.get(listPosition).getName());
                    i.putExtra("_faccode", dataSet.get(listPosition).getId());
                    i.putExtra("_coverPhoto", dataSet.get(listPosition).getCover_photo());
                    i.putExtra("_startday", dataSet.get(listPosition).getBookingday_start());
                    i.putExtra("_endday", dataSet.get(listPosition).getBookingday_end());
                    startActivity(i);
                }
            });
        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }
    }

    /**
     * One facility row built by initializeView, with its seven values kept as strings. The id is
     * also passed to the Arraylist constructor, and getId and setId are overrides that use this
     * class's own id field.
     */
    private class facilitiesArray extends Arraylist {
        String id, name, description, operation_hr, cover_photo, bookingday_start, bookingday_end;

        public facilitiesArray(String id, String name, String description, String operation_hr,
                               String cover_photo, String bookingday_start, String bookingday_end) {
            super(id);
            this.id = id;
            this.name = name;
            this.description = description;
            this.operation_hr = operation_hr;
            this.cover_photo = cover_photo;
            this.bookingday_start = bookingday_start;
            this.bookingday_end = bookingday_end;
        }

        @Override
        public String getId() { return id; }

        @Override
        public void setId(String id) { this.id = id; }

        public String getName() { return name; }

        public void setName(String name) { this.name = name; }

        public String getDescription() { return description; }

        public void setDescription(String description) {this.description = description;}

        public String getOperation_hr() { return operation_hr; }

        public void setOperation_hr(String operation_hr) {this.operation_hr = operation_hr;}

        public String getCover_photo() { return cover_photo; }

        public void setCover_photo(String cover_photo) {this.cover_photo = cover_photo;}

        public String getBookingday_start() { return bookingday_start; }

        public void setBookingday_start(String bookingday_start) {this.bookingday_start = bookingday_start;}

        public String getBookingday_end() { return bookingday_end; }

        public void setBookingday_end(String bookingday_end) {this.bookingday_end = bookingday_end;}
    }

    /**
     * Splits one load across threads. onPreExecute and onPostExecute run on the UI thread and
     * touch the list, dialog and database, while doInBackground only makes the network request.
     */
    private class retrieveFacilitiesListAsync extends AsyncTask<Void, Void, Void>{
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Keeps the database open until onPostExecute, even if onDestroy closes it first.
            mydb.acquireReference();
            // Cleared here on the UI thread, with the adapter told, before the reload fills it.
            facilitiesLists.clear();
            facilitiesAdapter.notifyDataSetChanged();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            // The dialog cannot be cancelled, so the user cannot act on the emptied list while it
            // reloads.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            retrieveFacilitiesList();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A destroyed screen has already lost the dialog's window.
            if (!isDestroyed()) progressDialog.dismiss();

            // Three outcomes: a fetch with an accepted session fills the list; a fetch with a
            // rejected session logs out; a failed fetch shows status_message and leaves the list
            // empty.
            if(status){
                if(is_login){
                    initializeView();
                }else{
                    Toast toast = Toast.makeText(context,status_message+". Logging Out...", Toast.LENGTH_SHORT);
                    toast.show();
                    // Deleting every saved user row drops the stored user ID and session. The
                    // database is still open here because its reference is released only at the
                    // end of this method.
                    mydb.execSQL("DELETE FROM mst_user_setting");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getApplicationContext(),ActivityCheckIn.class);
                            // One second after the toast, these flags clear the whole task, so
                            // Back cannot return to this or any earlier screen; EXIT is passed as
                            // true to ActivityCheckIn.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("EXIT",true);
                            startActivity(intent);
                        }
                    }, 1000);
                }
            }else{
                Toast toast = Toast.makeText(getApplicationContext(),status_message,Toast.LENGTH_SHORT);
                toast.show();
            }
            // Balances acquireReference from onPreExecute. It sits after the if-else so that it
            // runs on all three paths.
            mydb.releaseReference();
            super.onPostExecute(aVoid);
        }
    }
}
