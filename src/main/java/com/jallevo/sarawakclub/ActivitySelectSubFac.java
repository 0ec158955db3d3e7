/*
 * Shows the sub-facilities of a chosen facility as selectable buttons, then forwards the chosen
 * one to the booking summary screen together with the date and time extras received from earlier
 * steps. Each onResume starts retrieveSubFacilitiesAsync, whose background step fetches the list
 * over HTTP into the parallel subID and subName lists and sets status, is_login and
 * status_message. onPostExecute then either rebuilds the buttons or logs the user out. Button ids
 * equal list indexes, which DeselectButtons relies on. A click stores the chosen name and code for
 * the Next button, and a facility with an empty list continues without a choice.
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
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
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
import org.json.JSONObject;

public class ActivitySelectSubFac extends AppCompatActivity {
    /**
     * The empty-string defaults only hold when no extras Bundle arrives at all. A Bundle that
     * lacks a key sets that field to null through getString, and _selected_date and the time
     * fields have no default.
     */
    String _facname = "", _faccode = "", _coverPhoto = "", _selected_date, _startday = "", _endday = "", _startTime, _endTime, _etime, _stime;
    int _hourgap;
    private Context context;
    private Activity activity;

    FloatingActionButton backButton;
    ImageView _cover;
    private Button nextPage;
    Button sel_btn;

    String sessionStatus = "", sessionMessage = "";

    boolean status = false, is_login = false;
    String status_message = "";
    /**
     * Id of the last clicked sub-facility button. Ids are list indexes, so this value matches a
     * position in subName.
     */
    private int EnabledButton;

    /**
     * Chosen sub-facility name and code. Both stay empty until a button is clicked, and the Next
     * button checks the code to tell whether a choice was made.
     */
    String _selected_subcode = "", _selected_subname = "";
    /**
     * Code/name pairs filled alongside subID and subName by retrieveSubFacilities.
     */
    private ArrayList<facSubArray> facSubLists;

    // User
    private String userID, userSession, userName, userEmail, userMobile, userFullname, userStatus, userCoverPhoto, userLoginStatus, userLoginMessage, userGender, userNation, userDOB;

    ViewGroup button_area;

    private Spinner spinner;
    /**
     * subName and subID are parallel: index j in both describes the same sub-facility, and j is
     * also the id given to its button.
     */
    private ArrayList<String> subName;
    private ArrayList<String> subID;
    private BottomSheetDialog bottomSheetDialog;

    String clicked_code = "";
    Boolean clicked;

    private SQLiteDatabase mydb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_sub_fac);

        // initDB must precede getUserDetails, which queries mydb; the userID and userSession it
        // loads are needed later for the fetch URL.
        initDB();
        getUserDetails();

        context = this;
        activity = this;

        subID = new ArrayList<>();
        subName = new ArrayList<>();
        facSubLists = new ArrayList<>();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            _facname = extras.getString("_selectedFacName");
            _faccode = extras.getString("_selectedFacID");
            _selected_date = extras.getString("_selectedDate");
            _startTime = extras.getString("_startTime");
            _endTime = extras.getString("_endTime");
            // The hour gap arrives under "hour_gap" and is forwarded under "hourgap". getInt
            // yields 0 when the key is absent.
            _hourgap = extras.getInt("hour_gap");
            _coverPhoto = extras.getString("_coverPhoto");
            _startday = extras.getString("_startday");
            _endday = extras.getString("_endday");
            _stime = extras.getString("_sTime");
            _etime = extras.getString("_eTime");

            Log.d("NewReservationStep3", _facname + " , "
                    + _faccode + " , "
                    + _startday + " , "
                    + _endday + " , "
                    + _selected_subcode + " , "
                    + _selected_subname + " ...... "
                    + _stime + " , "
                    + _etime + " , "
                    + _hourgap);
        }

        setTitle("Booking Info");

        TextView title = (TextView) findViewById(R.id.new_name);
        title.setText(_facname);
        _cover = (ImageView) findViewById(R.id.new_cover);
        // An empty cover name shows the bundled logo; otherwise the name is appended to the admin
        // image base URL.
        if (_coverPhoto.equals("")) {
            GlideApp
                    .with(context)
                    .load(R.drawable.logo)
                    .centerInside()
                    .into(_cover);
        } else {
            String imageUrl = getString(R.string.url_images_admin) + _coverPhoto;
            Log.d("NewReservationStep1", "Image Url : " + imageUrl);
            GlideApp
                    .with(context)
                    .load(imageUrl)
                    .fitCenter()
                    .centerInside()
                    .into(_cover);
        }

        nextPage = (Button) findViewById(R.id.subfac_nextbtn);
        nextPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three cases follow. An empty subName list forwards with the sub name and code
                // still "". A non-empty list with nothing clicked shows a toast and stays on this
                // screen. Otherwise the clicked sub-facility is forwarded. subName is filled by
                // the fetch started in onResume.
                if(subName.size() == 0){
                    Intent i = new Intent(context, ActivityBookingSummary.class);
                    i.putExtra("_selectedFacName", _facname);
                    i.putExtra("_selectedFacID", _faccode);
                    i.putExtra("_selectedSubName", _selected_subname);
                    i.putExtra("_selectedSubID", _selected_subcode);
                    i.putExtra("_coverPhoto", _coverPhoto);
                    i.putExtra("_startday", _startday);
                    i.putExtra("_endday", _endday);
                    i.putExtra("_selectedDate", _selected_date);
                    i.putExtra("_startTime", _startTime);
                    i.putExtra("_endTime", _endTime);
                    i.putExtra("hourgap",_hourgap);
                    i.putExtra("_sTime",_stime);
                    i.putExtra("_eTime",_etime);

                    Log.d("NewReservationStep3", "Selected details: " + _facname + " , " + _faccode + " , " + _selected_subname + " , " + _selected_subcode + " (no sub fac) , " + _selected_date + " , " + _startTime + " , " + _endTime+ " , "+_hourgap + " , " + _stime + " , " + _etime );
                    startActivity(i);
                }
                else if (_selected_subcode.equals("")) {
                    Toast toast = Toast.makeText(context, "Please select court references", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    // Same extras as the empty-list branch, now carrying the clicked name and
                    // code.
                    Intent i = new Intent(context, ActivityBookingSummary.class);
                    i.putExtra("_selectedFacName", _facname);
                    i.putExtra("_selectedFacID", _faccode);
                    i.putExtra("_selectedSubName", _selected_subname);
                    i.putExtra("_selectedSubID", _selected_subcode);
                    i.putExtra("_coverPhoto", _coverPhoto);
                    i.putExtra("_startday", _startday);
                    i.putExtra("_endday", _endday);
                    i.putExtra("_selectedDate", _selected_date);
                    i.putExtra("_startTime", _startTime);
                    i.putExtra("_endTime", _endTime);
					i.putExtra("hourgap", _hourgap);
                    i.putExtra("_sTime",_stime);
                    i.putExtra("_eTime",_etime);

                    Log.d("NewReservationStep3", "Selected details: " + _facname + " , " + _faccode + " , " + _selected_subname + " , " + _selected_subcode + " , " + _selected_date + " , " + _startTime + " , " + _endTime + " , "+_hourgap+ " , " + _stime + " , " + _etime );
                    startActivity(i);

                }
            }
        });

        // Back button listener
        backButton = (FloatingActionButton) findViewById(R.id.close_view);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Container the sub-facility buttons are added to. It is looked up here because
        // compute_all_button, run after the fetch, uses it.
        button_area = (ViewGroup)findViewById(R.id.button_area);

    }

    /**
     * Creates one borderless button for a sub-facility, appends it to button_area and leaves it in
     * sel_btn so the caller can set its id. The click handler captures this button's name and
     * code, records the clicked view's id, resets every button through DeselectButtons and only
     * then marks the clicked one. Swapping the last two steps would let the reset overwrite the
     * selected background.
     */
    public void add_buttons(String btn_name,String btn_code) {


        sel_btn = new Button(this, null, android.R.attr.borderlessButtonStyle);
        sel_btn.setLayoutParams(new FlowLayout.LayoutParams(15,15));
        sel_btn.setText(btn_name);
        sel_btn.setElevation(0);
        sel_btn.setTextSize(12);
        sel_btn.setBackgroundResource(R.drawable.button_sub_fac);
        button_area.addView(sel_btn);

        //Configure Buttons
        sel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _selected_subname = btn_name;
                _selected_subcode = btn_code;
                Log.d("NewReservationStep3", "clicked : " + btn_code);
                // The id equals the button's list index, set by compute_all_button after
                // add_buttons returns.
                EnabledButton = view.getId();
                DeselectButtons();

                view.setSelected(true);
                view.setBackgroundResource(R.drawable.button_sub_fac_selected); //<----select

            }
        });
    }

    /**
     * Clearing first keeps repeated onResume fetches from stacking duplicate buttons. Ids are
     * assigned in list order, so three sub-facilities give buttons 0, 1 and 2.
     */
    public void compute_all_button() {
        button_area.removeAllViews();
        for(int j = 0;j<subName.size();j++){
            add_buttons(subName.get(j),subID.get(j));
            sel_btn.setId(j);
        }
    }

    /**
     * Walks ids 0 to subName.size() - 1 and unselects every button except EnabledButton. It gives
     * all of them, the clicked one included, the default background, and each id is looked up
     * across the whole activity view tree.
     */
    public void DeselectButtons()
    {
        for(int i = 0; i<subName.size(); i++)
        {
            if(EnabledButton != i)
            {
                findViewById(i).setSelected(false);//<------deselect
            }
            findViewById(i).setBackgroundResource(R.drawable.button_sub_fac);//<< set default background
        }
    }

    /**
     * Holds one sub-facility's code and name. The code is also passed to the Arraylist
     * constructor, and getId and setId override members of that class.
     */
    private static class facSubArray extends Arraylist {
        String id;
        String name;

        public facSubArray(String id, String name){
            super(id);
            this.id = id;
            this.name = name;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Permits all operations on the calling thread under StrictMode, then opens the app-private
     * database used for the user row and for the logout delete.
     */
    private void initDB() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mydb = openOrCreateDatabase("sarawakclub_db", Context.MODE_PRIVATE, null);
    }

    /**
     * Loads the last mst_user_setting row. userID and userSession feed the request URL in
     * retrieveSubFacilities and stay null when the table is empty.
     */
    private void getUserDetails() {
        String qryUserSetting = "SELECT * FROM mst_user_setting";
        Cursor csrSet = mydb.rawQuery(qryUserSetting, null);
        if (csrSet != null && csrSet.getCount() > 0) {
            csrSet.moveToLast();

            userID = csrSet.getString(csrSet.getColumnIndex("user_id"));
            userSession = csrSet.getString(csrSet.getColumnIndex("session_id"));
            userName = csrSet.getString(csrSet.getColumnIndex("user_name"));
            userLoginStatus = csrSet.getString(csrSet.getColumnIndex("user_is_login"));
            userFullname = csrSet.getString(csrSet.getColumnIndex("user_fullname"));
        }
        if (csrSet != null) {
            csrSet.close();
        }
    }

    /**
     * Runs on the AsyncTask's background thread and reports back only through fields: the three
     * lists, status, is_login and status_message. The lists are cleared first so each call starts
     * from an empty set. An exception part-way through can leave them partly filled, with status
     * false.
     */
    private void retrieveSubFacilities() {
        facSubLists.clear();
        subID.clear();
        subName.clear();

        // The request carries the user id, session and facility code as query parameters.
        String requestUrl = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/retrieve_sub_facilities.php?u=" + userID + "&s=" + userSession+"&id="+_faccode;

        try {
            // Start.
            Log.d("NewReservationStep3URL=", requestUrl.replace("&s=" + userSession, "&s=***"));
            URL url = new URL(requestUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            Log.d("SarawakClub", "Connected Server");

            // Process.
            StringBuilder strBuild = new StringBuilder();
            String line;

            // readLine strips line breaks, so the lines are joined without separators; this does
            // not affect JSON outside string values.
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }

            String jsonS = strBuild.toString();

            //Stop.
            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());
            Log.d("SarawakClub", "Disconnected Server");

            // JSON Object.
            JSONObject jObject = new JSONObject(jsonS);

            // Session Details.
            JSONArray sessionArray = jObject.getJSONArray("session");
            // When the session array has several entries, the last one's status and message win.
            // An empty array leaves the previous values, which start as "".
            for (int i = 0; i < sessionArray.length(); i++) {
                JSONObject sessionObject = sessionArray.getJSONObject(i);
                sessionStatus = sessionObject.getString("status");
                sessionMessage = sessionObject.getString("message");
            }
            // Only "YES" counts as a live session. Any other status makes onPostExecute log the
            // user out using the server's message.
            if (sessionStatus.equals("YES")) {
                // Sub Facility Details.
                JSONArray subFacilityArray = jObject.getJSONArray("facilities_sub");
                for (int i = 0; i < subFacilityArray.length(); i++) {
                    JSONObject subFacilityObject = subFacilityArray.getJSONObject(i);

                    String facSubID =  subFacilityObject.getString("code");
                    String facSubName = subFacilityObject.getString("name");

                    Log.d("NewReservationStep3","category id : "+facSubID+" category name : "+facSubName);

                    // Appending code and name in the same iteration keeps subID and subName
                    // index-aligned.
                    subID.add(subFacilityObject.getString("code"));
                    subName.add(subFacilityObject.getString("name"));
                    facSubLists.add(new facSubArray(subFacilityObject.getString("code"),subFacilityObject.getString("name")));

                }
                is_login = true;
                status_message = "";
            } else {
                is_login = false;
                status_message = sessionMessage;
            }
            // status means the response was fetched and parsed, not that the session is valid;
            // is_login carries that.
            status = true;
        } catch (MalformedURLException exc) {
            Log.e("SarawakClub", "URL Malformed ", exc);
            exc.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (ProtocolException exc) {
            Log.e("SarawakClub", "Protocal Exception ", exc);
            exc.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (IOException exc) {
            Log.e("SarawakClub", "IO Exception ", exc);
            exc.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        } catch (Exception exc) {
            // The catch-all also covers JSONException from malformed bodies or missing keys. Every
            // failure path reports the same "Connection Fail" text.
            Log.e("SarawakClub", "Exception ", exc);
            exc.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
    }

    /**
     * Wraps retrieveSubFacilities with a non-cancelable spinner dialog. onPreExecute and
     * onPostExecute run on the main thread, while doInBackground does not.
     */
    private class retrieveSubFacilitiesAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            retrieveSubFacilities();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A destroyed screen has already lost the dialog's window.
            if (!isDestroyed()) progressDialog.dismiss();

            // status false only shows the connection message. status true with is_login false
            // deletes the stored user rows and, after 2000 ms, restarts at ActivityCheckIn in a
            // cleared task with EXIT set.
            if (status) {
                if (is_login) {
                    compute_all_button();

                } else {
                    Toast toast = Toast.makeText(context, status_message + ". Logging Out...", Toast.LENGTH_SHORT);
                    toast.show();
                    mydb.execSQL("DELETE FROM mst_user_setting");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getApplicationContext(), ActivityCheckIn.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("EXIT", true);
                            startActivity(intent);
                        }

                    }, 2000);
                }
            } else {
                Toast toast = Toast.makeText(context, status_message, Toast.LENGTH_SHORT);
                toast.show();
            }

            super.onPostExecute(aVoid);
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

    @Override
    public void onResume() {

        super.onResume();

        // A new task runs on every resume, so returning to this screen refetches and rebuilds the
        // buttons, while a previously chosen code stays in _selected_subcode.
        new retrieveSubFacilitiesAsync().execute();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in initDB; the isOpen check avoids closing it twice.
        if (mydb.isOpen()) {
            mydb.close();
        }

        super.onDestroy();
    }
}
