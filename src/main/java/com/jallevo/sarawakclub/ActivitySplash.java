/*
 * Shows a splash screen with two images, then picks the next screen from the first row of the
 * local mst_user_setting table. If that row is marked logged in and a network is available, the
 * stored id and session are checked through UtilitiesHandler. A valid session starts a background
 * profile fetch, which writes the returned name, email and cover URL back to the table, and
 * schedules MainActivity; an invalid one marks the row logged out and schedules ActivityCheckIn. A
 * row not marked YES, or an empty table, also schedules ActivityCheckIn after SPLASH_TIME_OUT
 * milliseconds. One database handle, opened in retrieveLoginUser, is shared by the session check,
 * the profile task and onDestroy.
 */
package com.jallevo.sarawakclub;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitySplash extends AppCompatActivity {

    private ImageView logo;
    private ImageView bg;
    /**
     * Filled from the first stored row; the profile task later overwrites it and the other profile
     * fields from its background thread, with the server's values.
     */
    String currentid;
    String currentSession;
    String currentName;
    String currentUserFullname;
    String currentUserEmail;
    String currentUserGender;
    String currentUserNation;
    String currentUserMobile;
    String currentUserDOB;
    String currentUserStatus;
    String currentUserPhoto;
    String currentIsLogin;
    boolean isLogin;

    //Database
    SQLiteDatabase myUserDB;
    //Permission handler
    PermissionHandler pHandler = new PermissionHandler();
    //Splash screen timer
    private static int SPLASH_TIME_OUT = 2000;

    private UtilitiesHandler uHandler;

    //Progress Dialog
    private ProgressDialog updateProgressDialog;

    /**
     * The database is set up by init_now before retrieveLoginUser queries it, and the routing
     * starts straight from onCreate, with no user input.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        uHandler = new UtilitiesHandler(this);

        //Glide framework setting
        logo = (ImageView) findViewById(R.id.splash_logo);
        GlideApp.with(this)
                .load(R.drawable.logo)
                .centerInside()
                .into(logo);

        bg = (ImageView) findViewById(R.id.splash_bg);
        GlideApp.with(this)
                .load(R.drawable.sarawakclub_bg)
                .centerInside()
                .into(bg);

        uHandler = new UtilitiesHandler(this);
        // Reset to empty before the database read, so with an empty table the id and session stay
        // "" and are never sent anywhere.
        currentid = "";
        currentSession = "";
        currentName = "";
        currentIsLogin = "";


        //Initialize app database
        new user_database_init(getApplicationContext()).init_now("sarawakclub_db");
        retrieveLoginUser();
    }

    /**
     * Only the first row decides the route; any later rows are only logged.
     */
    private void retrieveLoginUser() {
        myUserDB = openOrCreateDatabase("sarawakclub_db", MODE_PRIVATE, null);
        //get login information
        Cursor cursor = myUserDB.rawQuery("SELECT * FROM mst_user_setting", null);
        Log.d("SplashScreen", "get user info from database");
        //Read the first stored user
        if (cursor != null && (cursor.getCount() > 0)) {

            // A fresh cursor sits before its first row, so this move is needed before any
            // getString call.
            cursor.moveToFirst();
            currentid = cursor.getString(cursor.getColumnIndex("user_id"));
            currentSession = cursor.getString(cursor.getColumnIndex("session_id"));
            currentName = cursor.getString(cursor.getColumnIndex("user_name"));
            currentIsLogin = cursor.getString(cursor.getColumnIndex("user_is_login"));
            currentUserFullname = cursor.getString(cursor.getColumnIndex("user_fullname"));

            Log.d("SplashScreen", currentIsLogin + " and the fullname: " + currentUserFullname);
            // The match is exact and case-sensitive, so a stored "yes" or "Y" counts as logged out
            // and leads to check-in.
            if (currentIsLogin.equals("YES")) {
                Log.d("SplashScreen", "currentLogin = YES");
                //call function to check if session is still available via online
                checkSessionAvailability();
            } else {
                Log.d("SplashScreen", "currentLogin = NO");
                //set timer
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Log.d("SplashScreen", "Redirect to Check Activity");
                        // new Handler() binds to the main thread's looper, so this runs on the UI
                        // thread 2000 ms later; finish() removes the splash so Back does not
                        // return to it.
                        Intent i = new Intent(ActivitySplash.this, ActivityCheckIn.class);
                        startActivity(i);
                        finish();
                    }
                }, SPLASH_TIME_OUT);
            }
        } else {
            //set timer
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Log.d("SplashScreen", "Redirect to Check Activity");
                    Intent i = new Intent(ActivitySplash.this, ActivityCheckIn.class);
                    startActivity(i);
                    finish();
                }
            }, SPLASH_TIME_OUT);
        }


        // With rows the cursor already sits on the first row, so every stored row's id and login
        // flag are logged (not its session or personal fields); an empty cursor counts as
        // after-last, so nothing is logged.
        while (!cursor.isAfterLast()) {
            String tmp = "user_id=" + cursor.getString(cursor.getColumnIndex("user_id")) + ", user_is_login=" + cursor.getString(cursor.getColumnIndex("user_is_login"));
            Log.e("SplashScreen", tmp);
            cursor.moveToNext();

        }
        //Close opened cursor
        if (cursor != null) {
            // Only the cursor is closed here; myUserDB stays open for the session check and the
            // profile task, and is closed in onDestroy, or when the profile task ends if later.
            cursor.close();
        }
    }

    /**
     * Without a network connection only the toast is shown; neither branch below runs, so no
     * redirect is posted from here.
     */
    private void checkSessionAvailability() {
        if (!pHandler.isNetworkConnected(getApplicationContext())) {
            Toast.makeText(this, "Please turn on Network Connection", Toast.LENGTH_SHORT).show();
        } else if (uHandler.CheckSessionAvailability(currentid, currentSession)) {
            Log.d("SplashScreen", "Login Status: True");
            //get user profile again just to make sure
            new getUserProfileAsync().execute();
            //set the is login
            myUserDB.execSQL("UPDATE mst_user_setting SET user_is_login = 'YES' WHERE user_id = ?", new Object[]{currentid});
            //set timer
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Log.d("SplashScreen", "Redirect to MainActivity");
                    // This timer runs independently of the profile task, so MainActivity can start
                    // and this activity finish before the task ends; hence the task's own database
                    // reference and its isDestroyed check.
                    Intent i = new Intent(ActivitySplash.this, MainActivity.class);
                    startActivity(i);
                    finish();
                }
            }, SPLASH_TIME_OUT);
        } else {
            Log.d("SplashScreen", "Login Status: False ");
            // Marking the row NO makes the next launch skip the online check and go straight to
            // check-in.
            myUserDB.execSQL("UPDATE mst_user_setting SET user_is_login = 'NO' WHERE user_id = ?", new Object[]{currentid});
            //set timer
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Log.d("SplashScreen", "Redirect to Check Activity");
                    Intent i = new Intent(ActivitySplash.this, ActivityCheckIn.class);
                    startActivity(i);
                    finish();
                }
            }, SPLASH_TIME_OUT);
        }
    }


    /**
     * Runs only on the task's worker thread, since Android rejects network reads on the main
     * thread. It expects JSON with a "session" array of status/message objects and, when the
     * status is YES, a "profile" array whose fields are copied into this activity and three table
     * columns.
     */
    private boolean getUserProfile() {
        StringBuilder sb = null;
        String line = null;
        String requestUrl = "";
        HttpURLConnection conn = null;
        URL url = null;
        String logUrl = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/profile.php?" + "u=" + currentid;
        // For example, with id "42" and session "abc" the request ends in
        // "profile.php?u=42&s=abc", while only the part ending "u=42" is logged.
        requestUrl = logUrl + "&s=" + currentSession;
        InputStream iStream = null;
        try {
            //session id is left out of the log
            Log.d("Url=", logUrl);
            //connect url
            url = new URL(requestUrl);
            // Open Connection to Url
            conn = (HttpURLConnection) url.openConnection();
            //Input Stream
            iStream = conn.getInputStream();
            //Buffer Reader to read stream in Json format
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            //New StringBuilder
            sb = new StringBuilder();

            // Read line by Line in StringBuilder
            while ((line = bReader.readLine()) != null) {
                // readLine drops the line breaks; JSON allows whitespace between tokens, so
                // parsing is unaffected.
                sb.append(line);
            }
            //Store in String JSON String
            String jsonS = sb.toString();
            //Close Connection
            conn.disconnect();
            //Close Input Stream
            iStream.close();
            //Delete the StringBuilder Buffer
            sb.delete(0, sb.length());

            String loginstatus = "";
            //Retrieve JSON results
            JSONObject jObject = new JSONObject(jsonS);
            JSONArray jlogin = jObject.getJSONArray("session");
            String s = "";
            // Each entry overwrites the previous one, so with two entries the second's status
            // wins; an empty array leaves status "", neither branch runs and nothing is written.
            for (int i = 0; i < jlogin.length(); i++) {
                JSONObject loginObject = jlogin.getJSONObject(i);
                loginstatus = loginObject.getString("status");
                s = loginObject.getString("message");
            }

            //if login fail
            if (loginstatus.equals("NO")) {
                Log.d("SplashScreenProfile ", "status: " + loginstatus + " message: " + s);
            } else if (loginstatus.equals("YES")) {
                Log.d("SplashScreenProfile ", "status: " + loginstatus + " message: " + s);
                JSONArray jProfile = jObject.getJSONArray("profile");
                for (int i = 0; i < jProfile.length(); i++) {
                    JSONObject profileObject = jProfile.getJSONObject(i);

                    // currentid is replaced before the updates, so they target the row whose
                    // user_id matches the server's id; if that differs from the stored id, no row
                    // changes.
                    currentid = profileObject.getString("id");
                    currentName = profileObject.getString("username");
                    currentUserFullname = profileObject.getString("full_name");
                    currentUserEmail = profileObject.getString("email");
                    currentUserGender = profileObject.getString("gender");
                    currentUserNation = profileObject.getString("nation");
                    currentUserMobile = profileObject.getString("mobile_num");
                    currentUserDOB = profileObject.getString("dob");
                    currentUserStatus = profileObject.getString("status");
                    currentUserPhoto = profileObject.getString("cover_photo");
                    Log.d("SplashScreenProfile", String.valueOf(jProfile));
                    //update table user_setting
                    myUserDB.execSQL("UPDATE mst_user_setting SET user_fullname = ? WHERE user_id = ?", new Object[]{currentUserFullname, currentid});
                    myUserDB.execSQL("UPDATE mst_user_setting SET user_email = ? WHERE user_id = ?", new Object[]{currentUserEmail, currentid});

                    myUserDB.execSQL("UPDATE mst_user_setting SET user_cover_url = ? WHERE user_id = ?", new Object[]{currentUserPhoto, currentid});
                    Log.d("SplashScreenProfile", "Updated the user details from online into DB");
                }
            }
        } catch (MalformedURLException e) {
            Log.e("SarawakClub", "URL Malformed ", e);
            e.printStackTrace();
        } catch (ProtocolException e) {
            Log.e("SarawakClub", "Protocal Exception ", e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("SarawakClub", "IO Exception ", e);
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("SarawakClub", "Exception ", e);
            e.printStackTrace();
        }
        // Reached after success and after every caught exception alike.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //close database
        if(myUserDB.isOpen()){
            myUserDB.close();
        }
    }

    /**
     * Its hooks run in a fixed order: onPreExecute and onPostExecute on the main thread,
     * doInBackground on a worker thread between them.
     */
    private class getUserProfileAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;
        boolean status = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Keeps the database open until onPostExecute, even if onDestroy closes it first.
            myUserDB.acquireReference();
            // The non-cancelable spinner blocks the screen; only onPostExecute removes it.
            progressDialog = new ProgressDialog(ActivitySplash.this);
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The returned boolean is ignored; the task's effect is the fields and rows that
            // getUserProfile writes.
            getUserProfile();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A destroyed screen has already lost the dialog's window.
            if (!isDestroyed()) progressDialog.dismiss();
            // Balances acquireReference from onPreExecute; if onDestroy already ran close(), this
            // drops the last reference and actually closes the database.
            myUserDB.releaseReference();
            super.onPostExecute(result);
        }
    }
}
