/*
 * Signs a member in against a remote login service and caches the resulting session in a local
 * SQLite table. The login button checks both fields, copies them into currentName and currentPass,
 * and runs SyncNormLogin. Its background step calls signInProcess and, only if that set
 * is_login_success, getUserProfile. Neither method returns a value: they leave the flag, dialog
 * title, message, user id and session in the activity's fields, and onPostExecute and showResult
 * read those fields afterwards. On success the screen moves to MainActivity after a delay;
 * otherwise a dialog shows the stored title and message.
 */
package com.jallevo.sarawakclub;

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
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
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
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCheckIn extends AppCompatActivity {
    private static int TIME_OUT = 2000;                //Set Timeout Counter
    private UtilitiesHandler uHandler;                 //Set uHander For Handling Application
    private ProgressDialog updateProgressDialog;
    String newName = "";
    String newPass = "";
    String currentName;
    String currentPass;
    String currentLoginStatus;
    String currentid;
    String currentAccStatus;
    String newSession;
    TextInputEditText txtName, txtPass;
    private Button btnLoginReg, btnRegister;
    SQLiteDatabase mydb;
    /**
     * Written by signInProcess on the worker thread, then read by doInBackground and onPostExecute
     * to choose between the profile fetch, the redirect and the failure dialog.
     */
    boolean is_login_success = false;
    /**
     * Title and text that showResult puts into the failure dialog.
     */
    String login_title;
    String status_message = "";

    /**
     * Filled by getUserProfile from the "profile" array; only the full name, email, member id,
     * member-since date and cover photo are written to the local table.
     */
    String currentUserFullname, currentUserEmail, currentUserGender, currentUserNation, currentUserMobile, currentUserDOB, currentUserStatus, currentUserMID, currentUserMsince, currentUserPhoto;
    String sessionStatus = "", sessionMessage = "";
    PermissionHandler pHandler = new PermissionHandler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin);

        uHandler = new UtilitiesHandler(this);

        updateProgressDialog = new ProgressDialog(getBaseContext());
        updateProgressDialog.setTitle("Please Wait");
        updateProgressDialog.setMessage("Signing in...");
        updateProgressDialog.setCancelable(false);

        txtName = (TextInputEditText) findViewById(R.id.edit_username);
        txtPass = (TextInputEditText) findViewById((R.id.edit_password));

        View view = findViewById(R.id.login_main);
        // Touching anywhere on the root layout hides the keyboard. Returning false leaves the
        // touch unconsumed, so other handlers still receive it.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                uHandler.hideKeyboard(v);
                return false;
            }
        });

        //Button login click event. Validates the input and starts the sign in...
        btnLoginReg = (Button) findViewById(R.id.check_login);
        btnRegister = (Button) findViewById(R.id.check_register);
        btnLoginReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newName = txtName.getText().toString();
                newPass = txtPass.getText().toString();

                // matches("") is true only for a zero-length string, so input made only of spaces
                // passes this check.
                if (newName.matches("")) {
                    Toast.makeText(getBaseContext(), "Login ID is empty", Toast.LENGTH_LONG).show();
                    txtName.requestFocus();
                } else if (newPass.matches("")) {
                    Toast.makeText(getBaseContext(), "Password is empty", Toast.LENGTH_LONG).show();
                    txtPass.requestFocus();
                } else {
                    // The background code reads currentName and currentPass rather than the text
                    // fields, so the values are copied here before the task starts.
                    currentName = newName;
                    currentPass = newPass;
                    new SyncNormLogin().execute();
                }


            }
        });

        //Button registration click event. Action will navigate to register form...
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ActivityCheckIn.this, ActivityRegister.class);
                startActivity(i);
            }
        });


        // The statements that follow use the mst_user_setting table in this database, but this
        // call only opens or creates the file and does not create that table.
        mydb = openOrCreateDatabase("sarawakclub_db",
                Context.MODE_PRIVATE,
                null);

        // Lifts the thread-policy checks for this thread, so disk or network access on the main
        // thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

    }

    /**
     * Runs on the AsyncTask worker thread. It fetches the login JSON, stores the session row when
     * the account is active and the status is YES, then reads the row back to decide success.
     * Every outcome is reported through is_login_success, login_title and status_message rather
     * than a return value.
     */
    private void signInProcess() {

        if(pHandler.isNetworkConnected(this)) {
            // Only the hash from uHandler.md5 goes into the query string, never the typed
            // password.
            String hashedPassword = uHandler.md5(currentPass);

            // The one-argument URLEncoder.encode turns spaces into '+' and reserved characters
            // into %XX escapes, so a login such as "a&b" cannot break the query into extra
            // parameters.
            String loginCheckUrl = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/login.php?u=" + URLEncoder.encode(currentName) + "&p=" + URLEncoder.encode(hashedPassword);
            // Cuts the URL at "&p=" before logging, so the hash never reaches the log.
            Log.d(" SigningIn URL", loginCheckUrl.substring(0, loginCheckUrl.indexOf("&p=")) + "&p=***");
            try {

                Log.d("SigningIn", "Connecting Server");
                URL url = new URL(loginCheckUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                InputStream iStream = conn.getInputStream();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
                Log.d("SigningIn", "Connected Server");

                StringBuilder strBuild = new StringBuilder();
                String line;
                // readLine drops line breaks, so a response spread over several lines is joined
                // into one string before it is parsed.
                while ((line = bReader.readLine()) != null) {
                    strBuild.append(line);
                }

                String jsonStr = strBuild.toString();

                conn.disconnect();
                iStream.close();

                strBuild.delete(0, strBuild.length());
                Log.d("SigningIn", "Disconnected Server");
                // The regex keeps the key and opening quote and replaces the value, so
                // {"session":"abc"} is logged as {"session":"***"}.
                Log.d("SigningIn", "Json Object: " + jsonStr.replaceAll("(\"session\"\\s*:\\s*\")[^\"]*", "$1***"));
                JSONObject jObject = new JSONObject(jsonStr);
                JSONArray jArray = jObject.getJSONArray("login");

                // Each element overwrites currentAccStatus, but status, id and session are read
                // only from elements whose message is "Active". With
                // [{"message":"Active",...},{"message":"Locked"}], the first element's session is
                // kept while currentAccStatus ends as "Locked", which leads to the failure branch.
                for (int i = 0; i < jArray.length(); i++) {
                    try {
                        JSONObject sessionObject = jArray.getJSONObject(i);
                        currentAccStatus = sessionObject.getString("message");
                        if (currentAccStatus.equals("Active")) {
                            currentLoginStatus = sessionObject.getString("status");
                            currentid = sessionObject.getString("usr_id");
                            newSession = sessionObject.getString("session");
                        }
                    } catch (JSONException e) {
                        Log.d("SigningIn", "Json error" + e);
                    }

                }
                if (currentAccStatus.equals("Active")) {
                    // matches("YES") needs the whole string to equal YES, so "yes" or "YES " does
                    // not store a row.
                    if (currentLoginStatus.matches("YES")) {
                        Log.d("SigningIn Status: ", "Inserting Data Into SQL DB");
                        // Clearing the table first means it holds at most the one signed-in user
                        // this method inserts.
                        mydb.execSQL("DELETE FROM mst_user_setting");
                        mydb.execSQL(
                                "INSERT INTO mst_user_setting (user_id,user_name,user_is_login,session_id) VALUES (?, ?, ?, ?);",
                                new Object[]{currentid, currentName, currentLoginStatus, newSession}
                        );
                    }
                    String insertedLoginStatus = "";
                    Cursor cursorInsertedItem;

                    // Reads the stored row back to confirm the insert. When the status was not YES
                    // nothing was written, so a row is found only if an earlier sign-in stored one
                    // for the same id.
                    cursorInsertedItem = mydb.rawQuery("SELECT user_is_login FROM mst_user_setting WHERE user_id = ?", new String[]{currentid});
                    if(cursorInsertedItem != null && cursorInsertedItem.moveToFirst())
                    {
                        insertedLoginStatus = cursorInsertedItem.getString(0);
                    }
                    if (cursorInsertedItem != null) {
                        cursorInsertedItem.close();
                    }

                    // A row with the same login status as the server's counts as success. The else
                    // branch changes only the flag and leaves login_title and status_message as
                    // they were.
                    if(insertedLoginStatus.equals(currentLoginStatus))
                    {
                        is_login_success = true;
                        login_title = "Login Sucessful";
                        status_message = "Redirecting....";
                    }
                    else
                    {
                        is_login_success = false;
                    }

                } else {

                    // The account message from the server, for example a non-"Active" value,
                    // becomes the dialog text.
                    is_login_success = false;
                    login_title = "Login Fail";
                    status_message = currentAccStatus;
                }
            } catch (MalformedURLException e) {
                Log.e("SigningIn", "URL Malformed ", e);
                e.printStackTrace();

                // Each catch reports "Connection Fail" as the message but leaves login_title
                // unchanged.
                is_login_success = false;
                status_message = "Connection Fail";
            } catch (ProtocolException e) {
                Log.e("SigningIn", "Protocal Exception ", e);
                e.printStackTrace();

                is_login_success = false;
                status_message = "Connection Fail";
            } catch (IOException e) {
                Log.e("SigningIn", "IO Exception ", e);
                e.printStackTrace();
                is_login_success = false;
                status_message = "Connection Fail";
            } catch (Exception e) {
                Log.e("SigningIn", "Exception ", e);
                e.printStackTrace();
                is_login_success = false;
                status_message = "Connection Fail";
            }

        }
        else {
            // Called from a background thread, so the toast must be posted to the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getBaseContext(), "Please turn on Network Connection", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * Shows a modal spinner, runs sign-in and the profile fetch off the main thread, then
     * dismisses the spinner and either redirects or shows the result dialog.
     */
    public class SyncNormLogin extends AsyncTask<String, Integer, Void> {
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("SarawakClubSync", "PreExecute Start");

            // The dialog is built on the activity itself because a dialog needs an activity window
            // to attach to.
            pDialog = new ProgressDialog(ActivityCheckIn.this);
            pDialog.setTitle("Verifying Login");
            pDialog.setMessage("Please Wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);

            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setProgress(0);
            pDialog.setMax(0);
            pDialog.show();

            Log.d("SarawakClubSync", "PreExecute Completed");
        }

        @Override
        protected Void doInBackground(String... strings) {
            signInProcess();
            if (is_login_success) {
                getUserProfile();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A destroyed screen has already lost the dialog's window.
            if (!isDestroyed()) pDialog.dismiss();
            if (is_login_success) {
                Toast.makeText(getBaseContext(), "Sign In Success..", Toast.LENGTH_LONG).show();
                // Waits 3000 ms before opening MainActivity. finish() then removes this screen, so
                // Back does not return to the sign-in form.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(ActivityCheckIn.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    }
                }, 3000L);
            } else {
                showResult(ActivityCheckIn.this);
            }
        }
    }

    /**
     * Builds a dialog from the popoutdialog layout with the current login_title and
     * status_message. The OK button only dismisses it.
     */
    private void showResult(Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ActivityCheckIn.this, R.style.AlertDialogTheme);
        View layout = getLayoutInflater().inflate(R.layout.popoutdialog, null);
        dialog.setView(layout);

        final AlertDialog alertDialog = dialog.create();

        TextView title_lbl = (TextView) layout.findViewById(R.id.dialog_title);
        TextView msg_lbl = (TextView) layout.findViewById(R.id.dialog_message);
        Button ok_btn = (Button) layout.findViewById(R.id.ok_btn);

        title_lbl.setText(login_title);
        msg_lbl.setText(status_message);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
        // The drawable and colour are applied to the button from the custom layout after the
        // dialog has been shown.
        ok_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bg));
        ok_btn.setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Fetches the profile with the user id and session left by signInProcess, then copies five
     * fields into the row for that id. Failures are only logged, so the sign-in still counts as
     * successful and the redirect still happens.
     */
    private void getUserProfile() {

        // Unlike the login URL, the id and session are added here without URL encoding.
        String proURL = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/profile.php?u=" + currentid + "&s=" + newSession;
        try {
            // Logs the URL only up to "&s=", so the session is not written to the log.
            Log.d("SigningInProfileUrl=", proURL.substring(0, proURL.indexOf("&s=")) + "&s=***");
            URL url = new URL(proURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            Log.d("SarawakClub", "Connected Server");

            StringBuilder strBuild = new StringBuilder();
            String line;
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }

            String jsonS = strBuild.toString();


            conn.disconnect();
            iStream.close();

            strBuild.delete(0, strBuild.length());
            Log.d("SarawakClub", "Disconnected Server");

            JSONObject jObject = new JSONObject(jsonS);
            JSONArray jProfile = jObject.getJSONArray("profile");

            // Every element in "profile" overwrites the same fields and runs the updates. With
            // several elements, the table ends with the values of whichever elements share the
            // stored user_id.
            for (int i = 0; i < jProfile.length(); i++) {
                JSONObject profileObject = jProfile.getJSONObject(i);
                // The updates below are keyed by this profile id. If it differs from the usr_id
                // that signInProcess stored, the updates match no row and change nothing.
                currentid = profileObject.getString("id");
                currentName = profileObject.getString("username");
                currentUserFullname = profileObject.getString("full_name");
                currentUserEmail = profileObject.getString("email");
                currentUserGender = profileObject.getString("gender");
                currentUserNation = profileObject.getString("nation");
                currentUserMobile = profileObject.getString("mobile_num");
                currentUserDOB = profileObject.getString("dob");
                currentUserStatus = profileObject.getString("status");
                currentUserMID = profileObject.getString("member_id");
                currentUserMsince = profileObject.getString("member_since");
                currentUserPhoto = profileObject.getString("cover_photo");

                Log.d("SigningInProfile", String.valueOf(jProfile));

                mydb.execSQL("UPDATE mst_user_setting SET user_fullname = ? WHERE user_id = ?",
                        new Object[]{currentUserFullname, currentid});

                mydb.execSQL("UPDATE mst_user_setting SET user_email = ? WHERE user_id = ?",
                        new Object[]{currentUserEmail, currentid});

                mydb.execSQL("UPDATE mst_user_setting SET user_member_since = ? WHERE user_id = ?",
                        new Object[]{currentUserMsince, currentid});

                mydb.execSQL("UPDATE mst_user_setting SET user_member_id = ? WHERE user_id = ?",
                        new Object[]{currentUserMID, currentid});

                mydb.execSQL("UPDATE mst_user_setting SET user_cover_url = ? WHERE user_id = ?",
                        new Object[]{currentUserPhoto, currentid});

                Log.d("SigningInProfile", "Updated the user details from online into DB after login success");

                // Reads the first row only to log it. On an empty table moveToFirst returns false,
                // the getString call throws, and the exception is caught and logged below.
                Cursor cursor = mydb.rawQuery("SELECT * FROM mst_user_setting", null);

                if (cursor != null) {
                    cursor.moveToFirst();
                    Log.e("SigningInProfile", "user_id=" + cursor.getString(cursor.getColumnIndex("user_id")) + ", user_is_login=" + cursor.getString(cursor.getColumnIndex("user_is_login")));
                    cursor.close();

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
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mydb.isOpen()) {
            mydb.close();
        }
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

}
