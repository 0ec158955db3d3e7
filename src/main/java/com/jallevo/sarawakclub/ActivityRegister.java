/*
 * Collects a member ID, full name, email, username and password on one screen and registers the
 * account with the server in a single HTTP GET. The register button runs register(). It checks for
 * empty fields, hashes the password with utilitiesHandler.md5, Base64-encodes the email, sends all
 * five values as query parameters and reads a JSON reply. A "YES" status shows a toast and, two
 * seconds later, opens ActivityCheckIn and closes this screen. Any other status or a failed
 * request keeps the user here with a toast.
 */
package com.jallevo.sarawakclub;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRegister extends AppCompatActivity {
    //Set Layout Variable
    private Button reg_button,cancel_button;
    private EditText memberid,fullname,email,username,password;

    //Set DB Variable
    private SQLiteDatabase mydb;
    //Set Field Variable
    private String currentUser="";
    private String currentPass="";
    private String currentID="";
    private String currentSession="";
    private String currentMID="";

    //Set Utility Variables
    private UtilitiesHandler utilitiesHandler;

    /**
     * Filled from the last element of the server's "register" array; registerStatus alone decides
     * between the success and failure branches in register().
     */
    String registerStatus = "";
    String registerMessage= "";
    String registerUsrID="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        //DB Setup
        mydb = this.openOrCreateDatabase("sarawakclub_db", MODE_PRIVATE, null);

        //Permitted any network action
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // permitAll lets register() open its HTTP connection straight from the click handler on
        // the main thread without StrictMode stopping it, so it has to be set before the first
        // click.
        StrictMode.setThreadPolicy(policy);

        //Utility helper
        utilitiesHandler = new UtilitiesHandler(this);

        //Hide keyboard on screen
        View view = findViewById(R.id.register_main);
        // A touch anywhere on the root layout hides the soft keyboard; returning false leaves the
        // event unconsumed, so the view's normal touch handling still runs.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                utilitiesHandler.hideKeyboard(v);
                return false;
            }
        });

        //EditText Field
        memberid = (EditText)findViewById(R.id.reg_memberid);
        fullname = (EditText)findViewById(R.id.reg_fullname);
        email = (EditText)findViewById(R.id.reg_email);
        username = (EditText)findViewById(R.id.reg_username);
        password = (EditText)findViewById(R.id.reg_password);

        //Register button
        reg_button = (Button)findViewById(R.id.register_button);
        reg_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Register account
                register();
            }
        });

        //Cancel button
        cancel_button = (Button)findViewById(R.id.logout_btn);
        // The cancel button, looked up under the logout_btn id, only acts as Back.
        cancel_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Close Register Page
                onBackPressed();
            }
        });
    }

    /**
     * Only the first empty field gets a toast, checked in the order member ID, full name, email,
     * username, password, and nothing is sent until all five are filled; a field holding only
     * spaces counts as filled.
     */
    private void register(){
        if(memberid.getText().toString().equals(""))
            Toast.makeText(this,"Please Fill In MemberID", Toast.LENGTH_SHORT).show();
        else if(fullname.getText().toString().equals(""))
            Toast.makeText(this,"Please Fill In Full Name", Toast.LENGTH_SHORT).show();
        else if(email.getText().toString().equals(""))
            Toast.makeText(this,"Please Fill In Email", Toast.LENGTH_SHORT).show();
        else if(username.getText().toString().equals(""))
            Toast.makeText(this,"Please Fill In Username", Toast.LENGTH_SHORT).show();
        else if(password.getText().toString().equals(""))
            Toast.makeText(this,"Please Fill In Password", Toast.LENGTH_SHORT).show();
        else{
            String memberIDStr = memberid.getText().toString();
            String fullnameStr = fullname.getText().toString();
            String usernameStr = username.getText().toString();
            // The typed password never goes into the request or the log; only the result of
            // utilitiesHandler.md5 does.
            String passStr = utilitiesHandler.md5(password.getText().toString());
            String emailStr = email.getText().toString();

            try {
                // NO_PADDING drops trailing '=' signs, so "ab" encodes to "YWI" rather than
                // "YWI=". Without NO_WRAP the encoder also ends its output with a newline, which
                // then becomes part of the parameter. If UTF-8 were refused, the plain email would
                // be sent instead.
                emailStr = Base64.encodeToString(emailStr.getBytes("UTF-8"),Base64.NO_PADDING);
            } catch (UnsupportedEncodingException e) {
                Log.e("Error","Encoding"+e);
            }

            Log.d("RegisterAccount",memberIDStr+" "+fullnameStr+" "+usernameStr+" "+emailStr);

            // Each value is URL-encoded so that characters such as '&', '=' or spaces in a name
            // cannot split or alter the query parameters.
            String registerUrl = getString(R.string.url_address_lh)+getString(R.string.url_main_ver)+"private/register.php?u=" + URLEncoder.encode(usernameStr) + "&p=" + URLEncoder.encode(passStr) + "&n=" + URLEncoder.encode(fullnameStr)+ "&e=" + URLEncoder.encode(emailStr)+ "&mid=" + URLEncoder.encode(memberIDStr);
            // Every occurrence of the encoded password hash is swapped for *** before the URL is
            // logged.
            Log.d("SarawakClub", "Url: " + registerUrl.replace(URLEncoder.encode(passStr), "***"));
            try {
                //Http Connect
                URL url = new URL(registerUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                InputStream iStream = conn.getInputStream();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
                Log.d("SarawakClub", "Connected Server");

                StringBuilder strBuild = new StringBuilder();
                String line;
                // readLine strips line breaks, so a multi-line reply is joined into one string;
                // the JSON parser does not need them.
                while ((line = bReader.readLine()) != null) {
                    strBuild.append(line);
                }
                String jsonStr = strBuild.toString();
                conn.disconnect();
                iStream.close();
                strBuild.delete(0, strBuild.length());
                Log.d("SarawakClub", "Disconnected Server");

                //Parse register response
                Log.d("SarawakClub", "Json Object: " + jsonStr);
                JSONObject jObject = new JSONObject(jsonStr);
                // A reply that is not JSON or has no "register" array throws here and ends in the
                // general Exception handler with "Connection Fail".
                JSONArray jArray = jObject.getJSONArray("register");
                // A reply without these fields must not reuse an earlier attempt's outcome.
                registerStatus = "";
                registerMessage = "";
                // Each element overwrites the values, so with several elements the last one
                // decides. If an element lacks a field, the fields read before it keep their new
                // values and the error is only logged.
                for (int i = 0; i < jArray.length(); i++) {
                    try {
                        JSONObject registerObject = jArray.getJSONObject(i);
                        registerStatus = registerObject.getString("status");
                        registerMessage = registerObject.getString("message");
                        registerUsrID = registerObject.getString("usr_id");
                    } catch (JSONException e) {
                        Log.d("SarawakClub", "Json error" + e);
                    }
                }

                // Any status other than exactly "YES", including an empty one, is treated as
                // failure.
                if (registerStatus.equals("YES")) {
                    Log.d("RegisterAccount","register status: "+registerStatus);
                    Log.d("RegisterAccount","register message: "+registerMessage);
                    Toast.makeText(this," Registration Successful. "+registerMessage, Toast.LENGTH_SHORT).show();
                    // The two-second delay lets the success toast be read before ActivityCheckIn
                    // opens and finish() removes this screen from the back stack; the Handler is
                    // tied to the main thread's looper because register() runs from a click.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent(ActivityRegister.this,ActivityCheckIn.class);
                            startActivity(i);
                            finish();
                        }
                    }, 2000);
                } else {
                    Log.d("RegisterAccount","register status: "+registerStatus);
                    Log.d("RegisterAccount","register message: "+registerMessage);
                    Toast.makeText(this," Registration Fail. "+registerMessage, Toast.LENGTH_SHORT).show();
                }

            } catch (MalformedURLException e) {
                // All four handlers log, print the stack trace and show "Connection Fail". The
                // order only picks the log text: MalformedURLException and ProtocolException are
                // subclasses of IOException, so they must come before it, and Exception catches
                // the rest, JSON errors included.
                Log.e("SarawakClub", "URL Malformed ", e);
                e.printStackTrace();
                Toast toast = Toast.makeText(getApplicationContext(), "Connection Fail", Toast.LENGTH_SHORT);
                toast.show();
            } catch (ProtocolException e) {
                Log.e("SarawakClub", "Protocal Exception ", e);
                e.printStackTrace();
                Toast toast = Toast.makeText(getApplicationContext(), "Connection Fail", Toast.LENGTH_SHORT);
                toast.show();
            } catch (IOException e) {
                Log.e("SarawakClub", "IO Exception ", e);
                e.printStackTrace();
                Toast toast = Toast.makeText(getApplicationContext(), "Connection Fail", Toast.LENGTH_SHORT);
                toast.show();
            } catch (Exception e) {
                Log.e("SarawakClub", "Exception ", e);
                e.printStackTrace();
                Toast toast = Toast.makeText(getApplicationContext(), "Connection Fail", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
}
