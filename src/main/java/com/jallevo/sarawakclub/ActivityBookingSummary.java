/*
 * Shows a summary of a facility slot chosen on earlier screens, takes a pax count and remarks, and
 * sends the reservation to the club server. onCreate reads the intent extras, turns the times into
 * AM/PM text, loads the cover image and reads the logged-in user from the local SQLite table
 * mst_user_setting. Tapping book now runs submitBookingAsync, whose background step submitBooking
 * sends a GET request and leaves its results in activity fields that onPostExecute and showResult
 * then read. If the server's session status is not YES, the stored user row is deleted and the app
 * returns to ActivityCheckIn.
 */
package com.jallevo.sarawakclub;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityBookingSummary extends AppCompatActivity {

    Button submitBtn;
    FloatingActionButton backButton;
    /**
     * Session status and message from the last entry of the reply's "session" array; status starts
     * as "" so it counts as not YES until a reply is parsed.
     */
    String sessionStatus="";
    String sessionMessage="";
    /**
     * Filled from the last entry of the reply's "reservation" array; submitTitle is set in
     * onPostExecute before showResult reads it.
     */
    String submitID, submitStatus, submitMessage, submitTitle;
    /**
     * True once the request completed and its JSON parsed, whether or not the booking was
     * accepted; false after any exception in submitBooking.
     */
    boolean status=false;
    boolean is_login=false;
    String status_message="";
    String noPax,remarks="";
    String[] numberpax= {"1","2","3","4","5","6","7","8","9","10","11","12","13","14","15"};
    Spinner spinner;
    EditText edit_pax,edit_remark;
    String _selected_facname,_selected_faccode,_selected_subname,_selected_subcode,_selected_date,_coverPhoto;
    String passed_start_time,passed_end_time;
    /**
     * _stime and _etime hold the raw "HH:mm:ss" extras, while the first two hold the "h:mm a"
     * display text built from them.
     */
    String _seleted_s_time, _selected_e_time,_stime, _etime;
    Context context;
    Activity activity;
    ImageView _cover;
    private String userDOB, userName, userFullname,  userMobile, userEmail, userNation, userGender, userStatus, userID, userSession, userLoginStatus, userLoginMessage, userCoverPhoto;
    private SQLiteDatabase mydb;
    /**
     * Number of 30-minute slots in the booking, shown as minutes on screen.
     */
    int hourgap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_summary);

        // initDB has to run first because it opens mydb, which getUserDetails queries.
        initDB();
        getUserDetails();

        context = this;
        activity = this;
        setTitle("Select Time");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            _coverPhoto= extras.getString("_coverPhoto");
            _selected_facname = extras.getString("_selectedFacName");
            _selected_faccode = extras.getString("_selectedFacID");
            _selected_subname = extras.getString("_selectedSubName");
            _selected_subcode = extras.getString("_selectedSubID");
            _selected_date = extras.getString("_selectedDate");
            passed_start_time=extras.getString("_startTime");
            passed_end_time=extras.getString("_endTime");
            hourgap=extras.getInt("hourgap");
            _stime= extras.getString("_sTime");
            _etime = extras.getString("_eTime");


            Log.d("NewReservationStepLast", "Booking Summary Details : "+
                            _selected_facname+" , "+_selected_faccode+" , "+_selected_subname+" , "+_selected_subcode+" , "+_selected_date+" , "+passed_start_time+" , "+passed_end_time+" , "+_coverPhoto+" , "+hourgap+" ..... "+_stime+" , "+_etime);
        }

        //format the time into AM/PM
        DateFormat inputFormatter1 = new SimpleDateFormat("HH:mm:ss");

        // These defaults stay in place when parsing fails, so the screen then shows the current
        // time; a missing extra becomes the text "null" through String.valueOf and also fails to
        // parse.
        Date start_time=new Date();
        Date end_time=new Date();

        try {
            start_time = inputFormatter1.parse(String.valueOf(_stime));
            end_time = inputFormatter1.parse(String.valueOf(_etime));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // For example "14:30:00" parsed above comes out here as "2:30 PM".
        DateFormat outputFormatter1 = new SimpleDateFormat("h:mm a");
        _seleted_s_time = outputFormatter1.format(start_time); // format output string
        _selected_e_time = outputFormatter1.format(end_time); // format output string

        TextView selected_subFacname = (TextView) findViewById(R.id.selected_sub);
        TextView selected_date = (TextView) findViewById(R.id.selected_date);
        TextView selected_s_time = (TextView) findViewById(R.id.selected_s_time);
        TextView selected_e_time = (TextView) findViewById(R.id.selected_e_time);
        TextView selected_hours = (TextView) findViewById(R.id.selected_mins);


        selected_subFacname.setText(_selected_subname);
        selected_date.setText(_selected_date);

        selected_s_time.setText(_seleted_s_time);
        selected_e_time.setText(_selected_e_time);
        // each slot in hourgap is 30 minutes
        selected_hours.setText((hourgap * 30) +" minutes");

        setTitle("Booking Info");
        TextView title = (TextView)findViewById(R.id.new_name);
        title.setText(_selected_facname);

        _cover=(ImageView) findViewById(R.id.new_cover);
        // An empty file name shows the bundled logo; otherwise the name is appended to the
        // url_images_admin prefix to form the image URL.
        if(_coverPhoto.equals("")) {
            GlideApp.with(context)
                    .load(R.drawable.logo)
                    .centerInside()
                    .into(_cover);
        } else {
            String imageUrl = getString(R.string.url_images_admin) + _coverPhoto;

            GlideApp.with(context)
                    .load(imageUrl)
                    .fitCenter()
                    .centerInside()
                    .into(_cover);
        }

        backButton = (FloatingActionButton) findViewById(R.id.close_view);
        backButton.setOnClickListener(new View.OnClickListener()  {
            public void onClick(View view){
                onBackPressed();
            }
        });

        edit_pax = (EditText) findViewById(R.id.edit_pax);
        edit_remark = (EditText) findViewById(R.id.edit_remarks);

        submitBtn = (Button) findViewById(R.id.btn_booknow);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Pax and remarks are copied into fields at tap time because submitBooking reads
                // them on the background thread.
                noPax=edit_pax.getText().toString();
                remarks=edit_remark.getText().toString();

                Log.d("NewReservationStepLast","submit now = facname :"+_selected_facname+" , faccode: "+_selected_faccode+" , subname: "+_selected_subname+" , subcode: "+_selected_subcode+" , date: "+_selected_date+" , start time: "+passed_start_time+" , end time:  "+passed_end_time+" , mins:  "+hourgap +" , pax added: "+noPax+" , remarks added: "+remarks);
                new submitBookingAsync().execute();
            }
        });
    }

    private void initDB(){

        // The policy permits every StrictMode-checked operation on the calling thread, which here
        // is the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Opens the app-private database file, creating it if absent; the handle stays open for
        // the activity's life and is reused on logout.
        mydb = openOrCreateDatabase("sarawakclub_db", MODE_PRIVATE, null);
    }

    private void getUserDetails(){

        // Only the last row is used; when the table is empty the user fields stay null and are
        // sent as "null" in the request.
        Cursor res = mydb.rawQuery("SELECT * FROM mst_user_setting", null);
        if (res != null && res.getCount() > 0) {
            res.moveToLast();
            userID=res.getString(res.getColumnIndex("user_id"));
            userSession=res.getString(res.getColumnIndex("session_id"));
            userName=res.getString(res.getColumnIndex("user_name"));
            userLoginStatus= res.getString(res.getColumnIndex("user_is_login"));
            userFullname=res.getString(res.getColumnIndex("user_fullname"));
        }
        if (res != null) {
            res.close();
        }
    }

    private void submitBooking(){

        //In case of using special characters in messages sent through encode method:
        String encodedrmk="";
        try {
            // URLEncoder writes spaces as "+", so they are switched to "%20"; for example "late
            // arrival" becomes "late%20arrival". Only the remarks are encoded; the other
            // parameters go into the URL as they are.
            encodedrmk = URLEncoder.encode(remarks, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String submiturl;
        Log.d("NewReservationStepLast","encode: "+encodedrmk);

        // Query keys: u user id, s session id, ds and de both the selected date, ts and te the
        // start and end times passed in, fa facility code, sb sub-facility code, px pax text, rm
        // encoded remarks.
        submiturl = getString(R.string.url_address_lh)+getString(R.string.url_main_ver)+"private/submit_reservation.php"+
                "?u="+userID+"&s="+userSession+"&ds="+_selected_date+"&ts="+passed_start_time+
                "&de="+_selected_date+"&te="+passed_end_time+"&fa="+_selected_faccode+
                "&sb="+_selected_subcode+"&px="+noPax+"&rm="+encodedrmk;
        try
        {
            // session id is masked before logging
            Log.d("NewReservationStepLast",submiturl.replace("&s="+userSession, "&s=***"));
            URL url = new URL(submiturl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // getInputStream sends the GET and throws IOException for an unreachable host or an
            // error status, which ends up in the catch blocks below.
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            Log.d("SarawakClub", "Connected Server");

            StringBuilder strBuild = new StringBuilder();
            String line;
            // Lines are joined without newlines, which does not matter to the JSON parser.
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }
            String jsonS = strBuild.toString();
            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());
            Log.d("SarawakClub", "Disconnected Server");

            JSONObject jObject= new JSONObject(jsonS);
            // The reply must be an object with a "session" array whose entries carry "status" and
            // "message"; a missing key throws JSONException, caught by the last catch. With
            // several entries only the last one's values remain.
            JSONArray sessionArray = jObject.getJSONArray("session");

            for (int j = 0; j < sessionArray.length(); j++) {
                JSONObject sessionObject = sessionArray.getJSONObject(j);
                sessionStatus = sessionObject.getString("status");
                sessionMessage = sessionObject.getString("message");
            }

            if (sessionStatus.equals("YES")) {

                // The "reservation" array is read only for a live session; each entry needs "id",
                // "status" and "message", and the last entry wins.
                JSONArray submissionArray = jObject.getJSONArray("reservation");
                for (int s = 0; s < submissionArray.length(); s++) {
                  JSONObject submitObject = submissionArray.getJSONObject(s);
                    submitID = submitObject.getString("id");
                    submitStatus = submitObject.getString("status");
                    submitMessage = submitObject.getString("message");
                }
                is_login=true;
                status_message="";
            } else {
                is_login=false;
                // The server's session message is kept so onPostExecute can show it before logging
                // out.
                status_message=sessionMessage;
            }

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

    /**
     * onPreExecute shows a dialog that cannot be cancelled, doInBackground runs submitBooking off
     * the UI thread, and onPostExecute runs back on the UI thread to read the fields it set.
     */
    private class submitBookingAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Submitting..");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            submitBooking();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A destroyed screen has already lost the dialog's window.
            if (!isDestroyed()) progressDialog.dismiss();

            // Three outcomes: a failed request shows a toast; an expired session logs out;
            // otherwise the reservation status picks the dialog title.
            if (status) {

               if (is_login){

                    // Any value other than "YES" counts as a failed reservation, and the server's
                    // message is still shown.
                    if (submitStatus.equals("YES")) {

                        submitTitle = "Reservation Submitted";
                        showResult(ActivityBookingSummary.this);

                    } else {
                        submitTitle = "Reservation Fail";
                        showResult(ActivityBookingSummary.this);
                    }

                } else {
                    Toast toast = Toast.makeText(context, status_message+". Logging Out...", Toast.LENGTH_SHORT);
                    toast.show();

                    // Removing the stored user row means the next screen that reads
                    // mst_user_setting finds no logged-in user.
                    mydb.execSQL("DELETE FROM mst_user_setting");

                    // The 2-second delay gives the toast time to show before the check-in screen
                    // replaces the whole task, so the back button cannot return here.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent homeIntent = new Intent(getApplicationContext(), ActivityCheckIn.class);
                            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            homeIntent.putExtra("EXIT", true);
                            startActivity(homeIntent);
                        }
                    }, 2000);


                }

            } else {
                Toast toast = Toast.makeText(context, "Connection Fail", Toast.LENGTH_SHORT);
                toast.show();
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Builds the result dialog from the popoutdialog layout, showing submitTitle and submitMessage
     * set by the earlier steps.
     */
    private void showResult(Context c) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(ActivityBookingSummary.this,R.style.AlertDialogTheme);
        View layout = getLayoutInflater().inflate(R.layout.popoutdialog,null);
        dialog.setView(layout);

        final AlertDialog alertDialog = dialog.create();

        TextView title_lbl = (TextView) layout.findViewById(R.id.dialog_title);
        TextView msg_lbl = (TextView) layout.findViewById(R.id.dialog_message);
        Button ok_btn = (Button) layout.findViewById(R.id.ok_btn);

        title_lbl.setText(submitTitle);
        msg_lbl.setText(submitMessage);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // On success the dialog closes and, after 600 ms, MainActivity is started with
                // CLEAR_TOP, so an existing instance in the stack is brought to the front and the
                // screens above it are closed. On failure the user stays on this screen and can
                // change pax or remarks and submit again.
                if (submitStatus.equals("YES")) {
                    alertDialog.dismiss();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(getApplicationContext(), MainActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                    }, 600);


                }else {
                    alertDialog.dismiss();
                }
            }
        });

        alertDialog.show();

        ok_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bg));
        ok_btn.setTextColor(getResources().getColor(R.color.colorPrimary));
    }
}
