/*
 * Starts a new reservation for one facility. onCreate reads the facility name, code, cover photo
 * and booking window from the launching intent, shows the cover, and limits the calendar to today
 * up to _endday days ahead. Each onResume starts retrieveSubFacilitiesAsync, which fetches the
 * facility's courts off the main thread into the index-aligned subID and subName lists. It then
 * either enables the court picker or, if the server rejects the session, clears the stored user
 * and returns to ActivityCheckIn. Once a court is chosen, the next button passes facility, court
 * and date to ActivitySelectBookingTime.
 */
package com.jallevo.sarawakclub;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityNewReserve extends AppCompatActivity
{
    private Context context;
    private Activity activity;
    private static final String TAG = "CalendarActivity";
    private CalendarView mCalendarView;
    ImageView _cover;
    private SQLiteDatabase mydb;
    /**
     * Only userID, userSession, userName, userLoginStatus and userFullname are assigned, by
     * getUserDetails; userID and userSession go into the court request.
     */
    private String userID, userSession, userName,userEmail,userFullname,userDOB,userMobile,userGender,userCoverPhoto,userNation,userLoginStatus,userLoginMessage,userStatus;
    /**
     * The three lists are cleared and refilled together by retrieveSubFacilities, so position i in
     * subID and subName describes the same court, which openMenu relies on.
     */
    private ArrayList<facSubArray> facSubLists;
    private ArrayList<String> subID;
    private ArrayList<String> subName;
    private BottomSheetDialog bottomSheetDialog;
    private Button selectCourt,nextPage;
    private Spinner spinner;
    private PopupMenu popupMenu;

    /**
     * Written on the background thread by retrieveSubFacilities and read by onPostExecute, which
     * AsyncTask runs only after doInBackground has returned.
     */
    String sessionStatus ="";
    String sessionMessage="";
    boolean status=false;
    boolean is_login=false;
    String status_message = "";
    String _facname = "";
    String _faccode = "";
    String _coverPhoto = "";
    String _startday = "";
    String _endday = "";
    String _date = "";
    /**
     * Only _selected_subcode is initialised to ""; the other two start null until set in onCreate
     * or by a court pick.
     */
    String _selected_date, _selected_subname, _selected_subcode = "";

    final Calendar myCalendar = Calendar.getInstance();
    /**
     * Copies the picked year, month and day into myCalendar before calling updateLabel.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateLabel();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newreservation);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initDB must run before getUserDetails, which queries mydb.
        initDB();
        getUserDetails();

        context = this;
        activity = this;
        subID = new ArrayList<>();
        subName = new ArrayList<>();
        facSubLists = new ArrayList<>();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            _facname = extras.getString("_facname");
            _faccode = extras.getString("_faccode");
            _coverPhoto = extras.getString("_coverPhoto");
            _startday = extras.getString("_startday");
            _endday = extras.getString("_endday");
        }

        setTitle(_facname);
        final TextView title = findViewById(R.id.new_name);
        title.setText(_facname);

        _cover = findViewById(R.id.new_cover);
        // With no extras at all, _coverPhoto keeps its "" default, so the app logo is shown
        // instead of a remote image.
        if(_coverPhoto.equals(""))
        {
            GlideApp
                    .with(context)
                    .load(R.drawable.logo)
                    .centerInside()
                    .into(_cover);
        }
        else
        {
            String imageUrl = getString(R.string.url_images_admin) + _coverPhoto;
            Log.d("NewReservation", "Image Url : " + imageUrl);
            GlideApp
                    .with(context)
                    .load(imageUrl)
                    .fitCenter()
                    .centerInside()
                    .into(_cover);
        }

        mCalendarView =  findViewById(R.id.calendarView);
        // The earliest selectable day is set from the current time, so past days cannot be picked.
        mCalendarView.setMinDate(System.currentTimeMillis()-1000);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Seeds the selected date with the calendar's current day, so the next button works even
        // if the user never touches the calendar.
        _selected_date = sdf.format(mCalendarView.getDate());

        mCalendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView mCalendarView, int year, int month, int dayOfMonth)
            {
                _date = String.format(Locale.US, "%d-%02d-%02d", year, month + 1, dayOfMonth);
                Log.d("NewReservation","onSelectedDayChange: yyyy-MM-dd: " + _date);
                updateLabel();
            }
        });

        // _endday holds how many days in advance a booking may be made
        Integer bookdayadvance = Integer.valueOf(_endday);
        Log.d("NewReservation", "booking day in advance : " + bookdayadvance);
        // An _endday of "7" gives 7 × 86400000 = 604800000 ms, so the last selectable day is one
        // week out; a non-numeric or null _endday makes Integer.valueOf throw
        // NumberFormatException here.
        mCalendarView.setMaxDate(System.currentTimeMillis() + bookdayadvance*86400000L);

        selectCourt =  findViewById(R.id.court_selection);

        nextPage =  findViewById(R.id.book_new_button);
        nextPage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // _selected_subcode stays "" until a court is picked in openMenu, so this blocks
                // moving on without a court.
                if (_selected_subcode.equals("")) {
                    Toast toast = Toast.makeText(context, "Please select court references", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    Intent i = new Intent(context, ActivitySelectBookingTime.class);
                    i.putExtra("_selectedFacName", _facname);
                    i.putExtra("_selectedFacID", _faccode);
                    i.putExtra("_selectedSubName", _selected_subname);
                    i.putExtra("_selectedSubID", _selected_subcode);
                    i.putExtra("_selectedDate", _selected_date);
                    i.putExtra("_coverPhoto", _coverPhoto);
                    Log.d("NewReservation", "Selected details: " + _facname + " , " + _faccode + " , " + _selected_subname + " , " + _selected_subcode + " , " + _selected_date);
                    startActivity(i);
                }
            }
        });

    }

    /**
     * Builds a bottom sheet listing subName; a tap stores the matching code and name, shows the
     * name on the court button and closes the sheet.
     */
    private void openMenu(View view)
    {
        Log.d("OPEN DIALOG","OPEN THE DIALOG");
        final ArrayAdapter list_adapter = new ArrayAdapter<>(getApplicationContext(),android.R.layout.simple_list_item_1,android.R.id.text1, subName);
        View v = getLayoutInflater().inflate(R.layout.bottomsheetlist,null);
        ListView subFac =  v.findViewById(R.id.bottom_sheet_listview);
        subFac.setAdapter(list_adapter);

        TextView title = v.findViewById(R.id.list_header);
        title.setText("Select Court");
        title.setTextSize(16);
        title.setPadding(15,15,15,15);

        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(v);
        bottomSheetDialog.show();

        subFac.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The tapped position indexes both parallel lists, giving the court code and its
                // display name.
                _selected_subcode = subID.get(position).toString();
                _selected_subname = subName.get(position).toString();
                selectCourt.setText(_selected_subname);

                bottomSheetDialog.dismiss();
                Toast toast = Toast.makeText(context, "Selected " + _selected_subname, Toast.LENGTH_SHORT);
                toast.show();

            }
        });

        bottomSheetDialog.show();

    }

    /**
     * Copies the last calendar-picked date into the value sent to the next screen.
     */
    private void updateLabel()
    {
        _selected_date = _date;
    }

    private void initDB()
    {
        // Lifts StrictMode's thread checks for this thread, so the database open and query in
        // onCreate are not flagged on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mydb = openOrCreateDatabase("sarawakclub_db", Context.MODE_PRIVATE , null);
    }

    private void getUserDetails()
    {
        // Uses the last row of mst_user_setting; with no rows the user fields stay null.
        Cursor cursor = mydb.rawQuery("SELECT * FROM mst_user_setting",null);
        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToLast();
            userID=cursor.getString(cursor.getColumnIndex("user_id"));
            userSession=cursor.getString(cursor.getColumnIndex("session_id"));
            userName=cursor.getString(cursor.getColumnIndex("user_name"));
            userLoginStatus=cursor.getString(cursor.getColumnIndex("user_is_login"));
            userFullname=cursor.getString(cursor.getColumnIndex("user_fullname"));
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    private void retrieveSubFacilities()
    {
        // Clearing first stops each onResume reload from appending duplicate courts.
        facSubLists.clear();
        subID.clear();
        subName.clear();
        // The request carries user id, session id and facility code as query parameters.
        String requestUrl = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/retrieve_sub_facilities.php?u=" + userID + "&s=" + userSession + "&id=" + _faccode;

        try
        {
            // the session id is left out of the logged address
            Log.d("RetrieveSub URL=", getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/retrieve_sub_facilities.php?u=" + userID + "&id=" + _faccode);
            URL url = new URL(requestUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));

            Log.d("SarawakClub","Connected Server");

            StringBuilder strBuild= new StringBuilder();
            String line;
            // The whole response is joined into one string, without line breaks, before JSON
            // parsing.
            while ( (line = bReader.readLine()) !=null) {
                strBuild.append(line);
            }
            String jsonS =strBuild.toString();
            conn.disconnect();
            iStream.close();
            strBuild.delete(0,strBuild.length());
            Log.d("SarawakClub","Disconnected Server");

            JSONObject jObject= new JSONObject(jsonS);
            JSONArray sessionArray= jObject.getJSONArray("session");
            // Only the last entry's status and message survive the loop, and they decide the
            // outcome below.
            for (int j=0;j<sessionArray.length();j++)
            {
                JSONObject sessionObject = sessionArray.getJSONObject(j);
                sessionStatus=sessionObject.getString("status");
                sessionMessage= sessionObject.getString("message");
            }

            // "YES" means the session is accepted; any other status is treated as logged out, with
            // the server's message kept for the toast.
            if(sessionStatus.equals("YES"))
            {
                JSONArray subFacilityArray= jObject.getJSONArray("facilities_sub");

                for(int j=0;j<subFacilityArray.length();j++)
                {
                    JSONObject subFacilityObject = subFacilityArray.getJSONObject(j);

                    String facSubID=subFacilityObject.getString("code");
                    String facSubName= subFacilityObject.getString("name");

                    Log.d("RetrieveSub", "category id : "+ facSubID + " category name : " + facSubName);
                    // Each court is added to all three lists in the same iteration, keeping their
                    // indexes aligned.
                    subID.add(subFacilityObject.getString("code"));
                    subName.add(subFacilityObject.getString("name"));
                    facSubLists.add(new facSubArray(subFacilityObject.getString("code"), subFacilityObject.getString("name")));

                }
                is_login=true;
                status_message="";
            }
            else
            {
                is_login=false;
                status_message=sessionMessage;
            }
            // status means a reply was received and parsed; is_login separately says whether the
            // session was accepted.
            status=true;

        } catch (MalformedURLException e) {
            Log.e("SarawakClub", "URL Malformed ", e);
            e.printStackTrace();
            status=false;
            status_message="Connection Fail";
        } catch (ProtocolException e) {
            Log.e("SarawakClub", "Protocal Exception ", e);

            e.printStackTrace();
            status=false;
            status_message="Connection Fail";
        } catch (IOException e) {
            Log.e("SarawakClub", "IO Exception ", e);
            e.printStackTrace();
            status=false;
            status_message="Connection Fail";
        } catch (Exception e) {
            Log.e("SarawakClub", "Exception ", e);
            e.printStackTrace();
            status=false;
            status_message="Connection Fail";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A fresh task on every resume means coming back from the booking-time screen reloads the
        // court list.
        new retrieveSubFacilitiesAsync().execute();
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Pairs a court code with its name; the code is also passed to the Arraylist constructor,
     * whose getId and setId are overridden here.
     */
    private static class facSubArray extends Arraylist
    {
        String id;
        String name;
        public facSubArray(String id, String name)
        {
            super(id);
            this.id = id;
            this.name = name;
        }
        @Override
        public String getId()
        {
            return id;
        }
        @Override
        public void setId(String id)
        {
            this.id = id;
        }
        public String getName()
        {
            return name;
        }
        public void setName(String name)
        {
            this.name = name;
        }
    }

    /**
     * Shows a non-cancelable spinner, runs retrieveSubFacilities in doInBackground, then updates
     * the screen from the flags it set.
     */
    private class retrieveSubFacilitiesAsync extends AsyncTask<Void, Void, Void>
    {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Keeps the database open until onPostExecute, even if onDestroy closes it first.
            mydb.acquireReference();
            progressDialog= new ProgressDialog(context);
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }


        @Override
        protected Void doInBackground(Void... params)
        {
            retrieveSubFacilities();
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // A destroyed screen has already lost the dialog's window.
            if (!isDestroyed()) progressDialog.dismiss();
            if(status)
            {
                if(is_login)
                {
                    // The click listener is attached only when courts arrived; an empty list hides
                    // the court button.
                    if(subName.size()>0)
                    {
                        selectCourt.setVisibility(View.VISIBLE);
                        selectCourt.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                openMenu(v);
                            }
                        });
                    }
                    else
                    {
                        selectCourt.setVisibility(View.INVISIBLE);
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(context, status_message+ ". Logging Out...", Toast.LENGTH_SHORT);
                    toast.show();
                    // Removes every stored user row, so the check-in screen starts with no saved
                    // session.
                    mydb.execSQL("DELETE FROM mst_user_setting");
                    // The 1000 ms delay leaves the logout toast on screen before switching to
                    // ActivityCheckIn and finishing this screen.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run() {
                            Intent i = new Intent(getApplicationContext(), ActivityCheckIn.class);
                            startActivity(i);
                            finish();
                        }
                    },1000);
                }
            }
            else
            {
                Toast toast = Toast.makeText(context, status_message, Toast.LENGTH_SHORT);
                toast.show();
            }
            // Balances the acquireReference in onPreExecute on every branch above.
            mydb.releaseReference();
            super.onPostExecute(result);
        }
    }

    @Override
    protected void onDestroy()
    {
        // If a load is still running, the task's extra reference keeps the database usable until
        // onPostExecute releases it.
        if (mydb.isOpen()) mydb.close();
        super.onDestroy();
    }

}
