/*
 * Shows the signed-in member's profile page. On creation it reads the stored user id and session
 * id from a local SQLite table. Each time the page resumes, a background task fetches the profile
 * from the server and then fills the text views and loads the photo with Glide. The worker step
 * only writes shared fields (status, is_login, status_message and the user strings), and
 * onPostExecute reads them on the main thread once the fetch is done. A session the server
 * rejects, or the logout button, deletes the stored login row and after one second restarts at the
 * check-in screen in a fresh task.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentProfile extends Fragment{
    private View v;
    private Context context;
    PermissionHandler pHandler = new PermissionHandler();
    private Activity activty;
    private UtilitiesHandler uHandler;
    private BottomSheetDialog bottomSheetDialog;
    private static int SELECT_IMAGE = 1;
    private static int SELECT_CAMERA = 2;
    private static int SELECT_CROPPER = 3;
    private String photoUriString = "";
    private SQLiteDatabase mydb;
    private ProgressDialog updateProgressDialog;
    private Handler updateHandler;

    Button logoutBtn, editprofileBtn;
    ImageView user_pp;

    ImageButton editusername, editfullname, editpassword, editemail, editcontact, editmemimg;
    // User infos
    String userID, userMID, userUsername, userFullname, userEmail, userGender, userNation, userDOB,
            userMobile, userStatus, userMSince, userPhotoUrl, userCoverPhoto;
    /**
     * Filled from the first row of mst_user_setting and sent as the u and s query parameters; they
     * keep their initial values when the table has no row.
     */
    String currentID = "", currentSession = "";
    /**
     * status is true once a server reply was read and parsed, is_login is true only when the
     * session status was "YES", and status_message holds the text to show otherwise.
     */
    boolean isOnlyProfileUpdate = false;
    boolean status = false, is_login = false;
    String status_message = "", sessionStatus = "", sessionMessage = "";
    TextView user_username, user_memID, user_fname, user_memSince, user_password, user_contact, user_email;

    // Update
    String oriValue, edittype;


    /**
     * Keeps the raw reply of the last fetch whose session was accepted.
     */
    private String jsonStr;

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState){
        // Inflated without a parent, so the root view's layout parameters are not resolved against
        // the container.
        v = inflater.inflate(R.layout.frag_profile, null);
        context = getContext();
        activty = getActivity();

        getActivity().setTitle("Profile");
        Log.d("Test","Fragment Profile");
        // Must run after context is set, since it opens the database through it, and before
        // onResume starts a fetch that sends currentID and currentSession.
        initDB();

        uHandler = new UtilitiesHandler(context);

        user_username = (TextView) v.findViewById(R.id.mem_username);
        user_memID = (TextView) v.findViewById(R.id.mem_memid);
        user_fname = (TextView) v.findViewById(R.id.mem_fname);
        user_password = (TextView) v.findViewById(R.id.mem_password);
        user_contact = (TextView) v.findViewById(R.id.mem_contact);
        user_email = (TextView) v.findViewById(R.id.mem_email);
        user_memSince = (TextView) v.findViewById(R.id.mem_memsince);
        user_pp = (ImageView) v.findViewById(R.id.mem_pp);


        logoutBtn = (Button) v.findViewById(R.id.logout_btn);
        editprofileBtn = (Button) v.findViewById(R.id.editprofilebtn);

        editprofileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // These extras are the values from the last completed fetch and are null if none
                // has finished yet.
                Intent i = new Intent(context, ActivityUpdateProfile.class);
                i.putExtra("userfname", userFullname);
                i.putExtra("username", userUsername);
                i.putExtra("email", userEmail);
                i.putExtra("contact", userMobile);
                startActivity(i);
            }
        });


        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast toast = Toast.makeText(context, "Logging Out...", Toast.LENGTH_SHORT);
                toast.show();
                // Removing every row drops the stored user id and session, so initDB finds no row
                // on the next start.
                mydb.execSQL("DELETE FROM mst_user_setting");

                // The restart waits 1000 ms, so the toast appears while this page is still shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(context, ActivityCheckIn.class);
                        // CLEAR_TASK together with NEW_TASK empties the back stack, so Back cannot
                        // return to this page after logout.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }, 1000);


            }
        });

        return v;
    }

    private void initDB() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Opens, or creates if absent, the app-private database file sarawakclub_db.
        mydb = context.openOrCreateDatabase("sarawakclub_db", Context.MODE_PRIVATE, null);

        Cursor cursor = mydb.rawQuery("SELECT * FROM mst_user_setting", null);
        // Only the first row is read; an empty table leaves both ids unchanged.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            currentID = cursor.getString(cursor.getColumnIndex("user_id"));
            currentSession = cursor.getString(cursor.getColumnIndex("session_id"));
        }
        if (cursor != null) {
            cursor.close();
        }
    }
    /**
     * The spinner dialog runs on the main thread before the work, getUserProfile runs on a worker
     * thread, and onPostExecute applies the shared fields afterwards on the main thread.
     */
    private class getUserProfileAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot dismiss the spinner while the request is running.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            getUserProfile();
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            // A destroyed screen has already lost the dialog's window.
            if (!((Activity) context).isDestroyed()) progressDialog.dismiss();
            // A page left while it loaded has lost its views, and its database is closed.
            if (!isAdded()) return;
            // A false status means the reply could not be fetched or parsed, so only the message
            // is shown. A true status with is_login false means the server rejected the session,
            // so the user is logged out.
            if(status){
                if(is_login){
                    user_username.setText(userUsername);
                    user_contact.setText(userMobile);
                    user_email.setText(userEmail);
                    user_memID.setText(userMID);
                    user_fname.setText(userFullname);

                    user_memSince.setText("Member since " + userMSince);

                    // An empty cover_photo shows the bundled drawable. Otherwise the value is
                    // appended to the url_photo resource, so a base "B/" and a cover_photo "p.jpg"
                    // load "B/p.jpg".
                    if(userPhotoUrl.equals("")){
                        GlideApp
                                .with(context)
                                .load(R.drawable.boy)
                                .centerInside()
                                .into(user_pp);
                    }else{
                        String imageUrl = getString(R.string.url_photo) + userPhotoUrl;
                        Log.d("user profile photo", " Image Url : " + imageUrl);
                        GlideApp
                                .with(context)
                                .load(imageUrl)
                                .fitCenter()
                                .centerInside()
                                .into(user_pp);
                    }
                }else{
                    // The server's message gets a suffix, so "Session expired" is shown as
                    // "Session expired. Logging Out...".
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
            }else{
                Toast toast = Toast.makeText(context, status_message, Toast.LENGTH_SHORT);
                toast.show();
            }
            super.onPostExecute(result);
        }
    }
    private void getUserProfile() {
        // The address is the url_address_lh and url_main_ver resources followed by
        // private/profile.php, with the user id and session id as query parameters.
        String requestUrl = context.getString(R.string.url_address_lh) + context.getString(R.string.url_main_ver) + "private/profile.php?u=" + currentID + "&s=" + currentSession;
        try {
            // The session id is left out of the log
            Log.d("Url=", requestUrl.substring(0, requestUrl.lastIndexOf("&s=")));
            URL url = new URL(requestUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();             // Getting respond from the server.
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            StringBuilder strBuild = new StringBuilder();
            String line;
            // Lines are concatenated without their line breaks, which still leaves valid JSON text
            // to parse.
            while ((line = bReader.readLine()) != null) {
                strBuild.append(line);
            }

            String line1 = strBuild.toString();
            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());
            // The reply must be a JSON object holding a "session" array and, when the session is
            // accepted, a "profile" array.
            JSONObject jObject = new JSONObject(line1);


            //for login respond
            JSONArray jlogin = jObject.getJSONArray("session");

            // Each entry overwrites the previous one, so the last entry's status and message win.
            // An empty array leaves the values from an earlier call, because these fields are
            // never reset.
            for (int i = 0; i < jlogin.length(); i++) {

                JSONObject loginObject = jlogin.getJSONObject(i);
                sessionStatus = loginObject.getString("status");
                sessionMessage = loginObject.getString("message");
            }

            // Only the exact string "YES" counts as a valid session.
            if (sessionStatus.equals("YES")) {
                Log.d("profileinfo ", "status: " + sessionStatus + " message: " + sessionMessage);

                JSONArray jProfile = jObject.getJSONArray("profile");
                // Each profile entry overwrites all user fields, so the last entry wins. A missing
                // key throws JSONException, which the final catch turns into status false with
                // "Connection Fail".
                for (int i = 0; i < jProfile.length(); i++) {

                    JSONObject profileObject = jProfile.getJSONObject(i);
                    userID = profileObject.getString("id");
                    userMID = profileObject.getString("member_id");
                    userUsername = profileObject.getString("username");
                    userFullname = profileObject.getString("full_name");
                    userEmail = profileObject.getString("email");
                    userGender = profileObject.getString("gender");
                    userNation = profileObject.getString("nation");
                    userMobile = profileObject.getString("mobile_num");
                    userDOB = profileObject.getString("dob");
                    userStatus = profileObject.getString("status");
                    userMSince = profileObject.getString("member_since");
                    userPhotoUrl = profileObject.getString("cover_photo");
                    Log.d("profileinfo", String.valueOf(jProfile));
                }
                is_login = true;
                status_message = "";
                jsonStr = line1;
            } else {
                is_login = false;
                status_message = sessionMessage;
            }
            // Set to true even when the session was rejected, because reaching this point only
            // means a reply was read and parsed.
            status = true;

        } catch (MalformedURLException e) {
            Log.e("SarawakClub", "URL Malformed ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";

        } catch (ProtocolException e) {
            Log.e("SarawakClub", "Protocal Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";

        } catch (IOException e) {
            Log.e("SarawakClub", "IO Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }catch (Exception e){
            Log.e("SarawakClub", "Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }
    }


    @Override
    public void onResume(){
        // The fetch repeats on every resume, so coming back from the update screen shows the
        // values the server now holds.
        super.onResume();
        // Update profile
        new getUserProfileAsync().execute();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // uHandler is created in onCreateView, which must have run before this point.
        uHandler.RemoveAllTempPhotos();
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();

        // The database is closed only if it is still open, which avoids closing it twice.
        if(mydb.isOpen()){
            mydb.close();
        }
    }


    }
