/*
 * Shows the signed-in member's food and beverage reservations and lets them cancel one or book a
 * new one. On creation it opens the local database and reads the stored user id, session token and
 * login flag. onResume then starts retrieveReservedAsync, whose background step calls the server
 * and fills shared fields; its onPostExecute turns those into the highlighted upcoming card and
 * the RecyclerView rows. A cancel tap on the card or on a row first stores the reservation id in
 * selectedCancelRID, then confirms through showAlert, then runs cancelReservationAsync, which
 * reloads the list on success. Both network paths report through the same status, is_login and
 * status_message fields, and when the server rejects the session the stored user row is deleted
 * and the app returns to the check-in screen.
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
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All screen state lives in fields shared by the UI thread and the background tasks. The tasks
 * cast context to Activity, so this fragment must be hosted by an Activity.
 */
public class FragmentFnBBooking extends Fragment {

    Button bookNew;
    TextView emptyView;
    /**
     * True when the stored user row has user_is_login equal to YES, or after a fetch the server
     * accepted. onResume uses it to choose between loading reservations and sending the user to
     * check-in.
     */
    boolean currentLogin = false;
    /**
     * Set by each network call: true when a response was read and parsed, false after any
     * exception. It says nothing about whether the session was accepted; is_login carries that.
     */
    boolean status = false;
    /**
     * True only when the last parsed response had session status YES.
     */
    boolean is_login = false;
    private SQLiteDatabase mydb;
    private Context context;
    private Activity activty;
    private RecyclerView reservedRecycleView;
    private String userID, userSession, userName, userLoginStatus, userFullname;
    /**
     * Empty after an accepted session, the server's session message after a rejection, or
     * "Connection Fail" after an exception.
     */
    String status_message = "";
    /**
     * Fields of the first reservation in the server's list, shown in the upcoming card and not in
     * the RecyclerView. They keep their last values until a later fetch returns at least one
     * reservation.
     */
    String f_rev_id, f_fnb_name, f_fnb_date, f_fnb_stime,  f_fnb_etime, f_fnb_res_status, f_fnb_cover;
    private TextView userfullnamelbl;
    private String selectedFacilityCatID, selectedFacilityCatName;
    private BottomSheetDialog bottomSheetDialog;
    private reservedAdapter reservedAdapter_2;
    /**
     * The adapter holds this same instance, so rows added here appear once notifyDataSetChanged is
     * called.
     */
    private ArrayList<reservedArray> reservedList;
    private String jsonStr;
    /**
     * Still null until a fetch with an accepted session has run; onPostExecute reads its length
     * only on that path.
     */
    JSONArray reservationArray;
    String sesStatus = "";
    String sesMessage = "";
    String cancelStatus = "";
    String cancelMessage = "";
    String sessionStatus = "";
    String sessionMessage = "";
    /**
     * Id of the reservation the confirm dialog will cancel. The upcoming card's button or a row's
     * button sets it before showAlert opens.
     */
    String selectedCancelRID = "";
    ImageView latest_fnb_cover;
    TextView latest_fnb_name,latest_fnb_date,latest_fnb_time,latest_fnb_status;
    Button latest_fnb_cancel_button;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_fnbbooking, null);
        context = getContext();
        getActivity().setTitle("F&B Reservation");
        // The database must be open before getUserDetails reads from it.
        initDB();
        bookNew = (Button) view.findViewById(R.id.book_new_fnb_button);
        // Only the local row is read here. The network load waits for onResume, which runs after
        // this view is created.
        getUserDetails();
        emptyView = (TextView) view.findViewById(R.id.empty_fnb_resv);
        latest_fnb_cover =  (ImageView) view.findViewById(R.id.fnb_cover_upcoming);
        latest_fnb_name =   (TextView) view.findViewById(R.id.fnb_name_upcoming);
        latest_fnb_date =   (TextView) view.findViewById(R.id.fnb_date_upcoming);
        latest_fnb_time =   (TextView) view.findViewById(R.id.fnb_time_upcoming);
        latest_fnb_cancel_button =   (Button) view.findViewById(R.id.cancel_fnb_upcoming);

        latest_fnb_cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the first reservation's id from the latest fetch. Before any fetch has
                // returned a reservation, f_rev_id is still null.
                selectedCancelRID = f_rev_id;
                showAlert(f_fnb_date, f_fnb_stime, f_fnb_name);
                Log.d("cancelreservation", "clicked cancel latest reservation");
            }
        });

        // Created once per view and handed to the adapter by reference. The async tasks clear and
        // refill this same list rather than replacing it.
        reservedList = new ArrayList<>();
        reservedRecycleView = (RecyclerView) view.findViewById(R.id.frag_fnb_reserve);
        reservedAdapter_2 = new reservedAdapter(reservedList);
        RecyclerView.LayoutManager verticalLayoutManager
                = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        reservedRecycleView.setLayoutManager(verticalLayoutManager);
        reservedRecycleView.setAdapter(reservedAdapter_2);
        // Row changes do not change the RecyclerView's own size, so layout can skip remeasuring
        // it.
        reservedRecycleView.setHasFixedSize(true);
        return view;
    }

    /**
     * Attached to bookNew only after the server accepts the session, so the button does nothing
     * before a successful load.
     */
    private View.OnClickListener bookNewReservation = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(context, ActivityReservationType.class);
            // Category id and display name passed as extras to the reservation type screen.
            i.putExtra("_catID", "3");
            i.putExtra("_name", "Food and Beverage");
            startActivity(i);
        }
    };

    private void initDB() {
        // Relaxes the thread policy so that opening the database below, and other disk or network
        // work on this thread, is not flagged by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Opened in private mode and created if absent. onDestroy closes it.
        mydb = context.openOrCreateDatabase("sarawakclub_db",
                Context.MODE_PRIVATE, null);
    }

    private void getUserDetails(){
        // Only the first row is used, so the table is expected to hold the one signed-in user.
        // With no rows, the user fields stay null and currentLogin stays false.
        String strSQL = "SELECT * FROM mst_user_setting";
        Cursor myCur = mydb.rawQuery(strSQL, null);
        if (myCur != null && myCur.getCount() > 0) {
            myCur.moveToFirst();
            userID = (myCur.getString(myCur.getColumnIndex("user_id")));
            userSession = (myCur.getString(myCur.getColumnIndex("session_id")));
            userName = (myCur.getString(myCur.getColumnIndex("user_name")));
            userLoginStatus = (myCur.getString(myCur.getColumnIndex("user_is_login")));
            userFullname = (myCur.getString(myCur.getColumnIndex("user_fullname")));
            // Exact, case-sensitive match; any other value leaves currentLogin as it was.
            if(userLoginStatus.equals("YES")){
                currentLogin=true;
            }
        }
        if (myCur != null) {
            myCur.close();
        }
    }

    private void retrieveReserved() {
        // Runs on the AsyncTask background thread. The base address and version segment come from
        // string resources, and the user id and session token are appended as query parameters
        // without encoding.
        final String URL_SESSION = context.getString(R.string.url_address_lh) +
                context.getString(R.string.url_main_ver) +
                "private/retrieve_enquiry.php" +
                "?u=" + userID +
                "&s=" + userSession;
        String url = URL_SESSION;
        try {
            // the session id is left out of the log
            Log.d("FNBRESERVE", " url : " + url.substring(0, url.indexOf("&s=")));
            URL obj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
            InputStream is = conn.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);
            Log.d("SarawakClub", "Connected Server");
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so the body is joined into one string, which the JSON
            // parser below accepts.
            while ((line = reader.readLine()) != null)
                sb.append(line);
            String responseBody = sb.toString();
            conn.disconnect();
            is.close();
            sb.delete(0, sb.length());
            Log.d("SarawakClub", "Disconnected Server");
            JSONObject jsonObj = new JSONObject(responseBody);
            // When the session array holds several entries, each one overwrites the last, so the
            // final entry decides sessionStatus. An empty array leaves the values from a previous
            // call.
            JSONArray sessionArray = jsonObj.getJSONArray("session");
            for (int i = 0; i < sessionArray.length(); i++) {
                JSONObject sessionObject = sessionArray.getJSONObject(i);
                sessionStatus = sessionObject.getString("status");
                sessionMessage = sessionObject.getString("message");
            }
            if (sessionStatus.equals("YES")) {
                reservationArray = jsonObj.getJSONArray("reservation");
                if(reservationArray.length()>0) {
                    // the first reservation is shown separately as the upcoming one
                    for (int i = 1; i < reservationArray.length(); i++) {
                        JSONObject reservationObject = reservationArray.getJSONObject(i);
                        String r_rid = reservationObject.getString("id");
                        String r_fac_name = reservationObject.getString("facility_name");
                        String r_fac_id = reservationObject.getString("facility_id");
                        String r_start_date = reservationObject.getString("date_start");
                        String r_start_time = reservationObject.getString("time_start");
                        String r_end_date = reservationObject.getString("date_end");
                        String r_end_time = reservationObject.getString("time_end");
                        String r_nopax = reservationObject.getString("pax");
                        String r_remarks = reservationObject.getString("remark");
                        String r_imgcoverurl = reservationObject.getString("facility_img_url");
                        // Rows added here on the background thread reach the RecyclerView only
                        // when onPostExecute calls notifyDataSetChanged.
                        reservedList.add(new reservedArray(r_rid, r_fac_name, r_fac_id, r_start_date, r_start_time, r_end_date, r_end_time, r_nopax, r_remarks, r_imgcoverurl));
                    }
                    // Example: with three reservations, indexes 1 and 2 became list rows above,
                    // and index 0 fills the upcoming-card fields here.
                    JSONObject firstReservationObject = reservationArray.getJSONObject(0);
                    f_rev_id = firstReservationObject.getString("id");
                    f_fnb_name =  firstReservationObject.getString("facility_name");
                    f_fnb_date =  firstReservationObject.getString("date_start");
                    f_fnb_stime =  firstReservationObject.getString("time_start");
                    f_fnb_etime =  firstReservationObject.getString("time_end");
                    f_fnb_cover =  firstReservationObject.getString("facility_img_url");
                }
                jsonStr = responseBody;
                is_login = true;
                status_message = "";
            } else {
                is_login = false;
                status_message = sessionMessage;
            }
            // Reached for both accepted and rejected sessions, because status only records that a
            // response was parsed.
            status = true;
        } catch (MalformedURLException e) {
            Log.e("SarawakClub", "URL Malformed ", e);
            e.printStackTrace();
            status_message = "Connection Fail";
            status = false;
        } catch (ProtocolException e) {
            Log.e("SarawakClub", "Protocal Exception ", e);
            e.printStackTrace();
            status_message = "Connection Fail";
            status = false;
        } catch (IOException e) {
            Log.e("SarawakClub", "IO Exception ", e);
            e.printStackTrace();
            status_message = "Connection Fail";
            status = false;
        } catch (Exception e) {
            Log.e("SarawakClub", "Exception ", e);
            e.printStackTrace();
            status_message = "Connection Fail";
            status = false;
        }
    }

    /**
     * Holds one list row's reservation fields exactly as the server sent them. Dates and times
     * stay strings and are formatted only when a row is bound.
     */
    private class reservedArray extends ArrayList {

        private String reservationid;
        private String fac_name;
        private String fac_id;
        private String datestart;
        private String timestart;
        private String dateend;
        private String timeend;
        private String nopax;
        private String remarks;
        private String imgcoverurl;

        public String getReservationid() {
            return reservationid;
        }

        public void setReservationid(String reservationid) {
            this.reservationid = reservationid;
        }

        public String getFac_name() {
            return fac_name;
        }

        public void setFac_name(String fac_name) {
            this.fac_name = fac_name;
        }

        public String getFac_id() {
            return fac_id;
        }

        public void setFac_id(String fac_id) {
            this.fac_id = fac_id;
        }

        public String getDatestart() {
            return datestart;
        }

        public void setDatestart(String datestart) {
            this.datestart = datestart;
        }

        public String getTimestart() {
            return timestart;
        }

        public void setTimestart(String timestart) {
            this.timestart = timestart;
        }

        public String getDateend() {
            return dateend;
        }

        public void setDateend(String dateend) {
            this.dateend = dateend;
        }

        public String getTimeend() {
            return timeend;
        }

        public void setTimeend(String timeend) {
            this.timeend = timeend;
        }

        public String getNopax() {
            return nopax;
        }

        public void setNopax(String nopax) {
            this.nopax = nopax;
        }

        public String getRemarks() {
            return remarks;
        }

        public void setRemarks(String remarks) {
            this.remarks = remarks;
        }

        public String getImgcoverurl() {
            return imgcoverurl;
        }

        public void setImgcoverurl(String imgcoverurl) {
            this.imgcoverurl = imgcoverurl;
        }


        /**
         * Argument order matches the call in retrieveReserved: id, facility name, facility id,
         * start date, start time, end date, end time, pax, remark, cover image name.
         */
        public reservedArray(String reservationid, String fac_name, String fac_id, String datestart, String timestart, String dateend, String timeend, String nopax, String remarks, String imgcoverurl) {
            this.reservationid = reservationid;
            this.fac_name = fac_name;
            this.fac_id = fac_id;
            this.datestart = datestart;
            this.timestart = timestart;
            this.dateend = dateend;
            this.timeend = timeend;
            this.nopax = nopax;
            this.remarks = remarks;
            this.imgcoverurl = imgcoverurl;
        }
    }

    /**
     * Started from onResume and after a successful cancellation. The spinner shown before the
     * fetch blocks taps until onPostExecute dismisses it.
     */
    private class retrieveReservedAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // reservedList is the same instance the adapter holds, so it is cleared here on the
            // UI thread, with the adapter told, before the background fetch refills it.
            reservedList.clear();
            reservedAdapter_2.notifyDataSetChanged();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            // Cannot be dismissed with back, so the screen stays blocked until the fetch ends.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Results travel through the fragment's fields and not through a return value, which
            // is why every type parameter is Void.
            retrieveReserved();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // A destroyed screen has already lost the dialog's window.
            if (!((Activity) context).isDestroyed()) progressDialog.dismiss();
            // A page left while it loaded has lost its views, and its database is closed.
            if (!isAdded()) return;
            // status false means no response was parsed. is_login false means the server rejected
            // the session.
            if (status) {
                if (is_login) {
                    currentLogin=true;
                    // The book button becomes active only on this path.
                    bookNew.setOnClickListener(bookNewReservation);
                    if(reservationArray.length()>0) {
                        emptyView.setVisibility(View.INVISIBLE);
                        latest_fnb_name.setText(f_fnb_name);
                        latest_fnb_date.setText(f_fnb_date);
                        // Example: time_start 18:00:00 and time_end 19:59:00 show as 6:00 PM -
                        // 8:00 PM in an English locale, because one minute is added to the end
                        // before formatting. If a parse fails, that Date keeps the current time
                        // set just above.
                        DateFormat inputFormatter1 = new SimpleDateFormat("HH:mm:ss");
                        Date start_time = new Date();
                        Date end_time = new Date();
                        try {
                            start_time = inputFormatter1.parse(String.valueOf(f_fnb_stime));
                            end_time = inputFormatter1.parse(String.valueOf(f_fnb_etime));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        long expiremilis = 60 * 1000;
                        end_time = new Date(end_time.getTime() + expiremilis);
                        DateFormat outputFormatter1 = new SimpleDateFormat("h:mm a");
                        String sTime = outputFormatter1.format(start_time);
                        String eTime = outputFormatter1.format(end_time);
                        latest_fnb_time.setText(sTime+" - "+eTime);
                        String imageTitle = f_fnb_cover;
                        // An empty cover name loads the app logo. Any other value is treated as a
                        // file name and appended to the admin image base address.
                        if (imageTitle.equals("")) {
                            GlideApp.with(context)
                                    .load(R.drawable.logo)
                                    .centerInside()
                                    .into(latest_fnb_cover);
                        }
                        else{
                            String imageUrl = getString(R.string.url_images_admin) + imageTitle ;
                            Log.d("Reserved", "url : " + imageUrl);
                            GlideApp.with(context)
                                    .load(imageUrl)
                                    .fitCenter()
                                    .centerInside()
                                    .into(latest_fnb_cover);
                        }

                        // Shows the rows that the background step added after onPreExecute cleared
                        // the list.
                        reservedAdapter_2.notifyDataSetChanged();
                    }
                    else{
                        // Only the empty-state label changes. The upcoming card's views keep
                        // whatever they showed before.
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast toast = Toast.makeText(context, status_message + ". Logging Out...", Toast.LENGTH_SHORT);
                    toast.show();
                    // Removing the stored user row means getUserDetails finds no user next time,
                    // so currentLogin stays false.
                    mydb.execSQL("DELETE FROM mst_user_setting");
                    // The one-second delay leaves the toast on screen before the check-in screen
                    // replaces this task.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(context, ActivityCheckIn.class);
                            // CLEAR_TASK takes effect together with NEW_TASK, so the back stack is
                            // emptied and back cannot return here.
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    }, 1000);
                }
            } else {
                // Shows "Connection Fail", since every exception path sets that message.
                Toast toast = Toast.makeText(context, status_message, Toast.LENGTH_SHORT);
                toast.show();
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * The dialog is built when the task object is created, so context must already be set. Unlike
     * the loading dialog it keeps the default cancelable setting, so back can dismiss it.
     */
    class cancelReservationAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog Asycdialog = new ProgressDialog(context);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();//set message of the dialog
            Asycdialog.setMessage("Cancelling...");
            Asycdialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Reads selectedCancelRID when the task runs. Both cancel buttons set it before
            // showAlert can start this task.
            cancelReservation(selectedCancelRID);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Asycdialog.dismiss();
            if (status) {
                if (is_login) {

                    // cancelStatus comes from the last entry of the cancellation array, following
                    // the same last-entry rule as the session array.
                    if (cancelStatus.equals("YES")) {
                        Toast toast = Toast.makeText(context, cancelMessage, Toast.LENGTH_SHORT);
                        toast.show();
                        // Reloads the list, since the cancelled reservation may have been the
                        // upcoming card or any row.
                        new retrieveReservedAsync().execute();
                    } else {
                        Toast toast = Toast.makeText(context, cancelMessage, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(context, status_message + ". Logging Out...", Toast.LENGTH_SHORT);
                    toast.show();
                    mydb.execSQL("DELETE FROM mst_user_setting");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(context, ActivityCheckIn.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    }, 1000);
                }
            } else {
                Toast toast = Toast.makeText(context, status_message, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * The message shows the raw date and start time strings, not the formatted times used on the
     * card. Confirming dismisses the dialog and starts cancelReservationAsync; the other button
     * only dismisses it.
     */
    private void showAlert(String rDate, String rTime,String rFac) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.AlertDialogTheme);
        View layout = getLayoutInflater().inflate(R.layout.popoutdialog, null);
        dialog.setView(layout);
        // Created before the listeners are wired so that both buttons can dismiss this exact
        // dialog.
        final AlertDialog alertDialog = dialog.create();
        TextView title_lbl = (TextView) layout.findViewById(R.id.dialog_title);
        TextView msg_lbl = (TextView) layout.findViewById(R.id.dialog_message);
        Button ok_btn = (Button) layout.findViewById(R.id.ok_btn);
        Button cancel_btn = (Button) layout.findViewById(R.id.ccl_btn);
        cancel_btn.setVisibility(View.VISIBLE);
        title_lbl.setText("Are you sure to cancel this reservation?");
        msg_lbl.setText(rFac + "\n"+rDate + "\n" + rTime);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                new cancelReservationAsync().execute();
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public void cancelReservation(String rID) {
        Calendar calendar = Calendar.getInstance();
        // Letters in the pattern are date fields, while %, 2 and 0 are copied as they are. The
        // output is the date, the text %20, then the time, so the query value decodes to a date
        // and time separated by a space. The device's default time zone is used.
        SimpleDateFormat mdformat = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss");
        String strDate = mdformat.format(calendar.getTime());
        Log.d("CONFIRMED","current time is : "+strDate);
        final String URL_SESSION = context.getString(R.string.url_address_lh) +
                context.getString(R.string.url_main_ver) +
                "private/cancel_reservation.php" +
                "?u=" + userID +
                "&s=" + userSession +
                "&rid=" + rID +
                "&dt="+strDate;
        String url = URL_SESSION;
        try {
            // the session id is left out of the log
            Log.d("cancellingReservation=", url.substring(0, url.indexOf("&s=")));
            URL obj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
            InputStream is = conn.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);
            Log.d("SarawakClub", "Connected Server");
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                sb.append(line);
            String responseBody = sb.toString();
            conn.disconnect();
            is.close();
            sb.delete(0, sb.length());
            Log.d("SarawakClub", "Disconnected Server");
            JSONObject jsonObj = new JSONObject(responseBody);
            JSONArray sessionArray = jsonObj.getJSONArray("session");
            // As in retrieveReserved, the last session entry decides sesStatus.
            for (int i = 0; i < sessionArray.length(); i++) {
                JSONObject sessionObject = sessionArray.getJSONObject(i);
                sesStatus = sessionObject.getString("status");
                sesMessage = sessionObject.getString("message");
            }
            if (sesStatus.equals("YES")) {
                JSONArray cancellationArray = jsonObj.getJSONArray("cancellation");
                for (int i = 0; i < cancellationArray.length(); i++) {
                    JSONObject cancelObject = cancellationArray.getJSONObject(i);
                    cancelStatus = cancelObject.getString("status");
                    cancelMessage = cancelObject.getString("message");
                    Log.d("cancellingReservation", "cancel status : " + cancelStatus + " cancel message : " + cancelMessage);
                }
                jsonStr = responseBody;
                is_login = true;
                status_message = "";
            } else {
                is_login = false;
                status_message = sesMessage;
            }
            // Set for accepted and rejected sessions alike; cancelReservationAsync checks is_login
            // and then cancelStatus to tell them apart.
            status = true;
        } catch (MalformedURLException e) {
            Log.e("SarawakClub", "URL Malformed ", e);
            e.printStackTrace();
            status_message = "Connection Fail";
            status = false;
        } catch (ProtocolException e) {
            Log.e("SarawakClub", "Protocal Exception ", e);
            e.printStackTrace();
            status_message = "Connection Fail";
            status = false;
        } catch (IOException e) {
            Log.e("SarawakClub", "IO Exception ", e);
            e.printStackTrace();
            status_message = "Connection Fail";
            status = false;
        } catch (Exception e) {
            Log.e("SarawakClub", "Exception ", e);
            e.printStackTrace();
            status_message = "Connection Fail";
            status = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // currentLogin comes from the stored user row read at view creation, or from an earlier
        // fetch the server accepted.
        if (currentLogin) {
            new retrieveReservedAsync().execute();
        }else{
            Toast toast = Toast.makeText(context, "Please Log In", Toast.LENGTH_SHORT);
            toast.show();
            // The short delay lets the toast start before this task is replaced by check-in.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(context, ActivityCheckIn.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }, 200);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closed when the fragment is destroyed. A fetch that finishes later sees isAdded false
        // and returns before touching mydb.
        if (mydb.isOpen()) {
            mydb.close();
        }
    }

    /**
     * Adapter over reservedList; the items reference and the fragment field point to the same
     * list.
     */
    public class reservedAdapter extends RecyclerView.Adapter<reservedAdapter.ViewHolder> {
        private ArrayList<reservedArray> items;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fnb_reserve, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // The time formatting below matches the upcoming card: end time plus one minute, shown
            // as h:mm a, and the current time if a parse fails.
            final reservedArray item = items.get(position);
            TextView Name = holder.facname;
            TextView Date1 = holder.datestart;
            TextView TimeHour = holder.time;
            ImageView Cover = holder.imagecover;
            Button cancelB = holder.cclbtn;
            Name.setText(item.getFac_name());
            Date1.setText(item.getDatestart());
            DateFormat inputFormatter1 = new SimpleDateFormat("HH:mm:ss");
            Date start_time = new Date();
            Date end_time = new Date();
            try {
                start_time = inputFormatter1.parse(String.valueOf(item.getTimestart()));
                end_time = inputFormatter1.parse(String.valueOf(item.getTimeend()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            long expiremilis = 60 * 1000;
            end_time = new Date(end_time.getTime() + expiremilis);
            DateFormat outputFormatter1 = new SimpleDateFormat("h:mm a");
            String sTime = outputFormatter1.format(start_time);
            String eTime = outputFormatter1.format(end_time);

            TimeHour.setText(sTime+" - "+eTime);
            String imageURL = item.getImgcoverurl();
            // Same rule as the upcoming card: an empty name shows the logo, otherwise the name is
            // appended to the admin image base address.
            if (imageURL.equals("")) {
                GlideApp.with(context)
                        .load(R.drawable.logo)
                        .centerInside()
                        .into(Cover);
            } else {
                String imageUrl = getString(R.string.url_images_admin) + imageURL;
                GlideApp.with(context)
                        .load(imageUrl)
                        .fitCenter()
                        .centerInside()
                        .into(Cover);
            }
            // A new listener is set on each bind, capturing the position this holder was bound at.
            cancelB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id must be stored before showAlert, because the confirm button starts a
                    // task that reads selectedCancelRID.
                    selectedCancelRID = items.get(position).getReservationid();
                    showAlert(items.get(position).getDatestart(), items.get(position).getTimestart(), items.get(position).getFac_name());
                    Log.d("cancelreservation", "clicked :"
                            + items.get(position).getDatestart() + " "
                            + items.get(position).getTimestart() + " "
                            + items.get(position).getFac_name() + " "
                            + items.get(position).getReservationid());
                }
            });

        }

        @Override
        public int getItemCount() {
            // Returns 0 when the adapter was built with a null list.
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        /**
         * Field initializers run after super(view) returns, so itemView is already set when these
         * findViewById lookups run.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView facname = (TextView) itemView.findViewById(R.id.reserved_fnb_name);
            TextView datestart = (TextView) itemView.findViewById(R.id.reserved_fnb_date);
            TextView time = (TextView) itemView.findViewById(R.id.reserved_fnb_time);
            ImageView imagecover = (ImageView) itemView.findViewById(R.id.reserved_fnb_cover);
            Button cclbtn = (Button) itemView.findViewById(R.id.item_fnb_cancel_btn);
            TextView remarks, subfacname, nopax;

            public ViewHolder(View view) {
                super(view);
            }
        }

        /**
         * Keeps the caller's list by reference; changes to it become visible after
         * notifyDataSetChanged.
         */
        public reservedAdapter(ArrayList<reservedArray> items) {
            this.items = items;
        }
    }
}
