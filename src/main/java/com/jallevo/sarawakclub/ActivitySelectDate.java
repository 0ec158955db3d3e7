/*
 * Lets the user pick a booking date for a facility passed in through the launching intent, then
 * hands that date to the time-selection screen. onCreate reads the facility extras and shows the
 * facility name and cover image. It also bounds a CalendarView between the current moment and a
 * number of days ahead given by the _endday extra. The calendar listener keeps _selected_date as a
 * zero-padded yyyy-MM-dd string, which the Next button forwards. The local SQLite database is
 * opened before the user row is read, and it is closed in onDestroy.
 */
package com.jallevo.sarawakclub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ActivitySelectDate extends AppCompatActivity {

    private Context context;
    private Activity activity;
    private SQLiteDatabase mydb;
    FloatingActionButton backButton;
    private Button nextPage;
    /**
     * _selected_date is the yyyy-MM-dd value forwarded as "_selectedDate", and _endday is parsed
     * as the number of days that can be booked ahead.
     */
    String _facname,_faccode,_coverPhoto,_selected_date,_startday,_endday;
    ImageView _cover;
    String sessionStatus = "", sessionMessage = "";
    boolean status = false,is_login = false;
    String status_message = "";
    /**
     * _date holds the unpadded year-month-day form written by the calendar listener and is used
     * for logging. The sub-facility fields are only logged on this screen and stay empty.
     */
    String _selected_subcode="",_selected_subname="", _date = "";
    final Calendar myCalendar = Calendar.getInstance();

    //Mini Calendar
    private CalendarView mCalendarView;

    // User
    private String userID,userSession,userName,userEmail,userMobile,userFullname,userStatus,userCoverPhoto,userLoginStatus,userLoginMessage,userGender,userNation,userDOB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_date);

        // initDB must run first because getUserDetails queries mydb.
        initDB();
        getUserDetails();

        context = this;
        activity = this;

        // Without extras every facility field stays null, and the cover check and the
        // Integer.valueOf on _endday below both rely on these values being present.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            _facname = extras.getString("_facname");
            _faccode = extras.getString("_faccode");
            _coverPhoto = extras.getString("_coverPhoto");
            _startday = extras.getString("_startday");
            _endday = extras.getString("_endday");
        }

        Log.d("NewReservationStep1", _facname+" , "
                +_faccode+" , "
                +_startday+" , "
                +_endday+" , "
                +_selected_subcode+" , "
                +_selected_subname+" , "
                +_coverPhoto);

        setTitle("Booking Info");

        TextView title = (TextView)findViewById(R.id.new_name);
        title.setText(_facname);
        _cover = (ImageView)findViewById(R.id.new_cover);
        // An empty cover name shows the bundled logo. Otherwise the name is appended to the
        // url_images_admin base string to form the image URL.
        if(_coverPhoto.equals("")){
            GlideApp
                    .with(context)
                    .load(R.drawable.logo)
                    .centerInside()
                    .into(_cover);
        }
        else{
            String imageUrl = getString(R.string.url_images_admin)+_coverPhoto;
            GlideApp
                    .with(context)
                    .load(imageUrl)
                    .fitCenter()
                    .centerInside()
                    .into(_cover);
        }

        nextPage = (Button)findViewById(R.id.date_nextbtn);
        nextPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the name, code, cover and date are forwarded; the start and end day extras
                // are not passed on to the time screen.
                Intent i = new Intent(context, ActivitySelectBookingTime.class);
                i.putExtra("_selectedFacName", _facname);
                i.putExtra("_selectedFacID",_faccode);
                i.putExtra("_coverPhoto",_coverPhoto);
                i.putExtra("_selectedDate",_selected_date);

                Log.d("NewReservationStep1","Selected details: "+_facname+" , "+_faccode+" , "+_selected_date+" , "+_coverPhoto);
                startActivity(i);
            }
        });

        // Back button listener
        backButton = (FloatingActionButton)findViewById(R.id.close_view);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        //Calendar Area
        mCalendarView = (CalendarView) findViewById(R.id.calendarView);
        //Auto Set the minimum and maximum date
        mCalendarView.setMinDate(System.currentTimeMillis() - 1000);
        // Seeds _selected_date with the calendar's initially shown date, so Next has a value even
        // if the user never taps a day. The minimum set just above sits one second before now,
        // which keeps today selectable, and Locale.US keeps the digits ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        _selected_date = sdf.format(mCalendarView.getDate());

        mCalendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView mCalendarView, int year, int month, int dayOfMonth) {
                // CalendarView reports month zero-based, hence the +1.
                _date = year + "-" +
                        (month + 1) + "-" + dayOfMonth;

                String nYear = String.valueOf(year);
                String nMonth = String.valueOf(month+1);
                String nDay = String.valueOf(dayOfMonth);

                // Pads single digits so the value matches yyyy-MM-dd: day 5 becomes "05" and month
                // index 0 becomes "01", giving year-01-05 rather than year-1-5.
                if(nDay.length() == 1){
                    nDay = "0"+nDay;
                }

                if(nMonth.length() == 1){
                    nMonth = "0"+nMonth;
                }

                _selected_date = nYear+"-"+nMonth+"-"+nDay;
                Log.d("NewReservationStep1","onSelectedDayChange: yyyy-MM-dd: " + _date+" = "+_selected_date);
            }
        });

        // _endday must hold a decimal integer string, since Integer.valueOf throws
        // NumberFormatException on anything else. Example: "7" gives 7 * 24L * 3600000 =
        // 604,800,000 ms, so the last selectable day is seven days from now; the 24L keeps the
        // product in long arithmetic.
        Integer bookdayadvance = Integer.valueOf(_endday);
        Log.d("NewReservationStep1","booking day in advance : "+bookdayadvance);

        mCalendarView.setMaxDate(System.currentTimeMillis() + bookdayadvance * 24L*3600000);

    }

    /**
     * Permits every StrictMode check on the calling main thread, so the database open and query
     * made during onCreate are not flagged. The database file is private to the app.
     */
    private void initDB(){
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mydb = openOrCreateDatabase("sarawakclub_db", Context.MODE_PRIVATE, null);
    }
    /**
     * Reads the last row of mst_user_setting into the user fields, which stay null when the table
     * is empty. The cursor is closed in either case.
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
    private void updateLabel() {
        String myFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        String fulldate = null;
        try {
            fulldate = String.valueOf(sdf.parse(_date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        _selected_date = sdf.format(fulldate);

        Log.d("NewReservationStep1","updated date: "+_selected_date);

    }

    /**
     * The toolbar Up arrow behaves like the back button.
     */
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

    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Closes the database opened in initDB; the isOpen check avoids closing it twice.
     */
    @Override
    protected void onDestroy() {
        if (mydb.isOpen()) {
            mydb.close();
        }

        super.onDestroy();
    }
}
