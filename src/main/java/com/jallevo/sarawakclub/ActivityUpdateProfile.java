/*
 * Lets the signed-in user edit name, username, password, email, contact and profile picture, sends
 * the edits to the server, and copies the server's answer into the local user table. onCreate
 * reads the user id, session and photo path from the last row of mst_user_setting. Save, or a
 * finished crop, runs collectData, which snapshots the form and starts UpdateProfileAsync. Its
 * background step, updateProfile, uploads a pending photo first and then sends the edits, leaving
 * the outcome in shared fields. On success onPostExecute starts getUserProfileAsync to re-fetch
 * and store the profile; on a refused session it wipes the user table and opens check-in.
 */
package com.jallevo.sarawakclub;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results pass from the background threads to the UI thread through instance fields rather than
 * task return values. Both tasks write the same status and is_login flags, and the later run
 * overwrites the earlier one's values.
 */
public class ActivityUpdateProfile extends AppCompatActivity {

    Button changeImgBtn;
    Context context;
    ImageView memPPImg;

    EditText e_fname, e_username, e_password, e_email, e_contact;
    Button saveBtn;
    private SQLiteDatabase mydb;
    /**
     * Filled by getUserDetails. dbuserID and dbuserSession go into every server request URL, and
     * dbuserID also keys the UPDATE statements.
     */
    String dbuserID, dbuserSession, dbuserPhotoUrl;
    PermissionHandler pHandler = new PermissionHandler();
    Activity activity;
    /**
     * Request codes that tell onActivityResult which screen answered: the gallery, the camera, and
     * the cropper that both of them lead to.
     */
    private static int SELECT_IMAGE = 1;
    private static int SELECT_CAMERA = 2;
    private static int SELECT_CROPPER = 3;
    /**
     * Path of the compressed temporary JPEG to upload; while it is empty, updateProfile skips the
     * photo upload. It is set only after a crop and never cleared, so a later Save uploads the
     * same photo again.
     */
    private String photoUriString = "";
    /**
     * The profile as last fetched by getUserProfile. Only full name, username, email, mobile and
     * cover photo are written to the database and shown on screen.
     */
    String currentuserID, currentuserMID, currentuserUsername,
            currentuserFullname, currentuserEmail, currentuserGender, currentuserNation, currentuserMobile,
            currentuserDOB, currentuserStatus, currentuserMSince, currentuserPhotoUrl;
    private Handler updateHandler;
    /**
     * Status and message from the last entry of the profile_update array; an updateStatus of YES
     * picks the success toast.
     */
    String updateStatus = "";
    String updateMsg = "";
    /**
     * Both background methods set these. status is true once a response was received and fully
     * parsed, and is_login is true when the server's session status was YES. onPostExecute reads
     * them back on the UI thread.
     */
    boolean status = false;
    boolean is_login = false;
    /**
     * Session message from updateProfile's response, shown in the logout toast. getUserProfile
     * uses its own local of the same name and leaves this field alone.
     */
    String login_msg;
    /**
     * Scratch date parts used only to build saveTempPhoto's file name.
     */
    private int yr, mon, dy, hr, min, sec;
    private UtilitiesHandler uHandler;
    String status_message = "";
    /**
     * Snapshot of the form taken by collectData. updateProfile reads these on the background
     * thread and replaces n_email with its Base64 form.
     */
    String n_fname = "";
    String n_username = "";
    String n_password = "";
    String n_email = "";
    String n_contact = "";
    /**
     * Current values passed in the launching Intent's extras, shown only as hints.
     */
    String userfname, username, email, contact;
    private BottomSheetDialog bottomSheetDialog;
    private ProgressDialog updateProgressDialog;
    private UtilitiesHandler utilitiesHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The database is opened and the user row read first, because the photo check at the end
        // of onCreate needs dbuserPhotoUrl.
        initDB();
        getUserDetails();
        context = this;
        activity = this;
        setTitle("Update Profile");
        utilitiesHandler = new UtilitiesHandler(this);

        View updateBG = findViewById(R.id.updatebg);
        updateBG.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the background hides the keyboard. Returning false lets the touch carry
                // on to the normal handling.
                utilitiesHandler.hideKeyboard(v);
                return false;
            }
        });

        e_fname = findViewById(R.id.fname_v);
        e_username = findViewById(R.id.username_v);
        e_password = findViewById(R.id.password_v);
        e_email = findViewById(R.id.email_v);
        e_contact = findViewById(R.id.contact_v);
        memPPImg = findViewById(R.id.mem_profileImg);

        Bundle extras = getIntent().getExtras();
        // Without extras, the four values stay null and the hints are set to null.
        if (extras != null) {
            userfname = extras.getString("userfname");
            username = extras.getString("username");
            email = extras.getString("email");
            contact = extras.getString("contact");
        }
        // Current values appear as hints, not text, so collectData reads an untouched field as an
        // empty string. The password hint is a single space, so no old value is shown.
        e_fname.setHint(userfname);
        e_username.setHint(username);
        e_password.setHint(" ");
        e_email.setHint(email);
        e_contact.setHint(contact);

        changeImgBtn = findViewById(R.id.changeImgBtn);
        saveBtn = findViewById(R.id.saveBtn);

        changeImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                embedPhoto();

            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                collectData();

            }
        });
        // With no stored photo path, the bundled drawable is shown. Otherwise the path is appended
        // to the photo base URL resource and loaded with Glide.
        if (dbuserPhotoUrl.equals("")) {
            GlideApp.with(context)
                    .load(R.drawable.boy)
                    .centerInside()
                    .into(memPPImg);
        } else {
            String imageUrl = getString(R.string.url_photo) + dbuserPhotoUrl;
            Log.d("user profile photo", " Image Url : " + imageUrl);
            GlideApp.with(context)
                    .load(imageUrl)
                    .fitCenter()
                    .centerInside()
                    .into(memPPImg);
        }


    }

    private void initDB() {

        // Permits all operations on the main thread, so the database reads and writes made from UI
        // callbacks here do not trigger a StrictMode policy.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Opens the app-private database, creating the file if it is missing; this handle stays
        // open until onDestroy.
        mydb = this.openOrCreateDatabase("sarawakclub_db", MODE_PRIVATE, null);
    }

    /**
     * The screen expects a stored user row to exist, because onCreate dereferences dbuserPhotoUrl,
     * which is only assigned here.
     */
    private void getUserDetails() {
        Cursor resultSet = mydb.rawQuery("SELECT * FROM mst_user_setting", null);
        if (resultSet != null) {
            if (resultSet.getCount() > 0) {
                // When several rows exist, moveToLast takes the final row in query order.
                resultSet.moveToLast();
                dbuserID = resultSet.getString(resultSet.getColumnIndex("user_id"));
                dbuserSession = resultSet.getString(resultSet.getColumnIndex("session_id"));
                dbuserPhotoUrl = resultSet.getString(resultSet.getColumnIndex("user_cover_url"));
            }
        }
        if (resultSet != null) {
            resultSet.close();
        }
    }

    /**
     * Each call inflates a fresh bottom sheet and replaces bottomSheetDialog. The chosen screen is
     * started for a result, so the picture comes back through onActivityResult with the matching
     * request code. The sheet is dismissed right after the launch.
     */
    private void embedPhoto() {
        View view = getLayoutInflater().inflate(R.layout.sheet_camera_library, null);
        bottomSheetDialog = new BottomSheetDialog(view.getContext());
        bottomSheetDialog.setContentView(view);

        LinearLayout camera_sel = view.findViewById(R.id.sheet_camera);
        LinearLayout gallery_sel = view.findViewById(R.id.sheet_gallery);

        //get user selection - camera / gallery
        camera_sel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(view.getContext(), "Camera Clicked", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(context, ActivityCamera.class);
                startActivityForResult(i, SELECT_CAMERA);
                bottomSheetDialog.dismiss();
            }
        });
        gallery_sel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(view.getContext(), "Gallery Clicked", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(context, ActivityAlbumLibrary.class);
                startActivityForResult(i, SELECT_IMAGE);
                bottomSheetDialog.dismiss();
            }
        });

        bottomSheetDialog.show();

    }

    private void collectData() {
        // The form is copied on the UI thread before the task starts, so updateProfile never
        // touches the views from the background. Re-reading n_email here also discards the Base64
        // form left by the previous run.
        n_fname = e_fname.getText().toString();
        n_username = e_username.getText().toString();
        n_password = e_password.getText().toString();
        n_email = e_email.getText().toString();
        n_contact = e_contact.getText().toString();
        new UpdateProfileAsync().execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //get image from the album library
        if (requestCode == SELECT_IMAGE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String uriString = data.getStringExtra("albums");
                    Log.d("Saradise", "Uri string: " + uriString);

                    Uri uri = Uri.fromFile(new File(uriString));

                    Intent cropIntent = CropImage.activity(uri)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setAspectRatio(1, 1).getIntent(getApplicationContext());
                    startActivityForResult(cropIntent, SELECT_CROPPER);

                    Log.d("TAG", "MUR: result worked");
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_SHORT).show();
            }
        }

        // Camera result: the extra holds only a file name, so it is joined to the external storage
        // root and the temp directory resource to form the full path before cropping.
        if (requestCode == SELECT_CAMERA) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String uriString = Environment.getExternalStorageDirectory() + getString(R.string.photo_temp_dir) + data.getStringExtra("photos");
                    Log.d("Saradise", "Uri string: " + uriString);

                    Uri uri = Uri.fromFile(new File(uriString));

                    Intent cropIntent = CropImage.activity(uri)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setAspectRatio(1, 1).getIntent(getApplicationContext());
                    startActivityForResult(cropIntent, SELECT_CROPPER);

                    Log.d("TAG", "MUR: result worked");
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_SHORT).show();
            }
        }

        // Crop result: the scheme is stripped from the cropper's file Uri so that BitmapFactory
        // can read it as a plain path. The image is recompressed into a new timestamped temp file,
        // whose path replaces photoUriString. collectData then submits at once, so whatever is
        // typed in the form is sent along with the photo.
        if (requestCode == SELECT_CROPPER) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    Uri imageUri = result.getUri();

                    photoUriString = imageUri.toString();
                    photoUriString = photoUriString.replace("file://", "");
                    Bitmap bitmap = BitmapFactory.decodeFile(photoUriString);
                    byte[] unscPhoto = getBytesFromBitmap(bitmap);
                    photoUriString = saveTempPhoto(unscPhoto);
                    Log.d("Saradise", "Uri String " + photoUriString);
                    updateHandler = new Handler();
                    collectData();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Encodes the bitmap into memory as JPEG at quality 100, the highest setting. The size
     * reduction happens later, in saveTempPhoto.
     */
    public byte[] getBytesFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Decodes the bytes again and writes them as JPEG at quality 50 into the external temp
     * directory. It returns the file's path, or an empty string when decoding or writing fails; an
     * empty string makes updateProfile skip the upload.
     */
    private String saveTempPhoto(byte[] photo) {
        Bitmap unscbitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);

        if (unscbitmap != null) {
            Calendar c = Calendar.getInstance();

            yr = c.get(Calendar.YEAR);
            mon = c.get(Calendar.MONTH);
            dy = c.get(Calendar.DAY_OF_MONTH);
            hr = c.get(Calendar.HOUR_OF_DAY);
            min = c.get(Calendar.MINUTE);
            sec = c.get(Calendar.SECOND);

            // Builds a yyyyMMddHHmmss name. Calendar months count from 0, so month index 2 is
            // written as 03, and a day of 5 becomes 05. A four-digit year gives 14 digits plus
            // .jpg. Two crops within the same second get the same name, and the later file
            // overwrites the earlier one.
            String this_time_stamp = "";
            this_time_stamp = this_time_stamp + yr;
            this_time_stamp = this_time_stamp + String.format("%02d", mon + 1);
            this_time_stamp = this_time_stamp + String.format("%02d", dy);
            this_time_stamp = this_time_stamp + String.format("%02d", hr + 0);
            this_time_stamp = this_time_stamp + String.format("%02d", min + 0);
            this_time_stamp = this_time_stamp + String.format("%02d", sec);

            String photo_file_name;
            File file;

            photo_file_name = this_time_stamp + ".jpg";
            file = new File(Environment.getExternalStorageDirectory() +
                    getString(R.string.photo_temp_dir), photo_file_name);
            Log.d("PCamera", "Path" + Environment.getExternalStorageDirectory() +
                    getString(R.string.photo_temp_dir) + photo_file_name);

            try {
                FileOutputStream fos = new FileOutputStream(file);
                unscbitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
                fos.flush();
                fos.close();

                return file.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return "";
    }

    /**
     * Runs on the AsyncTask's background thread and reports only through fields. First it uploads
     * a pending photo and takes its key. Then it sends all form values in one GET query and reads
     * the session and update results.
     */
    private void updateProfile() {

        String up_img_key = "";
        if (!photoUriString.equals("")) {
            // The upload URL carries user and session in its query. PostData receives the temp
            // path, this URL and the IMAGE and PROFILE labels, and the text it returns is parsed
            // as JSON.
            String up_img_url = getString(R.string.url_address_lh)
                    + getString(R.string.url_main_ver) + "private/upload_image.php?u="
                    + URLEncoder.encode(dbuserID)
                    + "&s=" + URLEncoder.encode(dbuserSession);
            PostData postImage = new PostData("IMAGE", photoUriString, up_img_url, "PROFILE");
            String rtn_str = postImage.triggerPost();
            Log.d("SarawakClub", "Return: " + rtn_str);
            try {
                JSONObject jObject = new JSONObject(rtn_str);
                Log.d("SarawakClub", "Login True");

                // Each photo entry whose status is SENT sets up_img_key, so with several such
                // entries the last one wins. An entry that fails to parse is logged and skipped.
                // If no entry is SENT, the key stays empty and the profile is still sent, without
                // a photo key.
                JSONArray jlogin = jObject.getJSONArray("photo");
                for (int i = 0; i < jlogin.length(); i++) {
                    try {
                        JSONObject rObject = jlogin.getJSONObject(i);
                        String photo_status = rObject.getString("status");

                        if (photo_status.equals("SENT")) {
                            Log.d("SarawakClub", "Sent True");
                            up_img_key = rObject.getString("img_key");
                            Log.d("SarawakClub", "Photo Key" + rObject.getString("img_key"));
                        }

                    } catch (JSONException ile) {
                        Log.d("SarawakClub", "Json error" + ile);
                    }
                }

                status = true;
            } catch (JSONException e) {
                Log.d("SarawakClub", "Json error" + e);
                status = false;
                // The profile is not saved without the photo that was asked for.
                return;
            }
        }

        String jsonS = "";
        String ep = "";
        // An empty password field sends an empty pass value. Otherwise only the result of
        // utilitiesHandler.md5 is sent, never the typed text.
        if(!n_password.equals("")) {
            ep = utilitiesHandler.md5(n_password);
        }
        // The email is sent as Base64 of its UTF-8 bytes with the padding removed, and n_email
        // itself is overwritten with that form.
        if(!n_email.equals("")){
            try {
                n_email = Base64.encodeToString(n_email.getBytes("UTF-8"), Base64.NO_PADDING);
            } catch (UnsupportedEncodingException e) {
                Log.e("Error", "Encoding" + e);
            }
        }

        // Every form value is URL-encoded into the query except the photo key, which is empty when
        // no photo was uploaded.
        String url = getString(R.string.url_address_lh)
                + getString(R.string.url_main_ver) + "private/profile_update.php?u="
                + URLEncoder.encode(dbuserID)
                + "&s=" + URLEncoder.encode(dbuserSession)
                + "&uname=" + URLEncoder.encode(n_username)
                + "&pass=" + URLEncoder.encode(ep)
                + "&eml=" + URLEncoder.encode(n_email)
                + "&phn=" + URLEncoder.encode(n_contact)
                + "&fname=" + URLEncoder.encode(n_fname)
                + "&pht=" + up_img_key;

        // log without the query, which carries the session and password hash
        Log.d("SarawakClub", url.substring(0, url.indexOf('?')));
        try {
            Log.d("SarawakClub", "Update Profile");

            // Opening the input stream performs the GET. Network failures and HTTP error statuses
            // surface as an IOException and land in the catch blocks below.
            URL urls = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) urls.openConnection();
            InputStream in = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            Log.d("SarawakClub", "Connected Server final");

            // Lines are joined without separators, which is enough for JSON parsing.
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            jsonS = sb.toString();

            urlConnection.disconnect();
            in.close();
            sb.delete(0, sb.length());
            Log.d("Saradise", "Disconnected Server final");

            JSONObject jObject = new JSONObject(jsonS);
            // The session array decides the branch. The last entry's status and message are kept,
            // and a status other than YES, or an empty array, counts as a refused session.
            JSONArray jlogin = jObject.getJSONArray("session");
            String login_status = "";
            for (int i = 0; i < jlogin.length(); i++) {
                JSONObject rObject = jlogin.getJSONObject(i);
                login_status = rObject.getString("status");
                login_msg = rObject.getString("message");
            }

            if (login_status.equals("YES")) {
                // profile_update is read only when the session is valid. Its last entry sets
                // updateStatus and updateMsg, and an empty array leaves the values from a previous
                // run.
                JSONArray jReg = jObject.getJSONArray("profile_update");

                for (int i = 0; i < jReg.length(); i++) {
                    JSONObject rObject = jReg.getJSONObject(i);
                    updateStatus = rObject.getString("status");
                    updateMsg = rObject.getString("message");
                }
                is_login = true;

            } else {
                is_login = false;
                status_message = login_msg;

            }

            Log.d("Saradise", "Json Object: " + jsonS);
            // status becomes true only after the whole response has parsed. A missing key, such as
            // no profile_update array, falls into the generic catch and reports Connection Fail.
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
        } catch (Exception e) {
            Log.e("SarawakClub", "Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";

        }
    }

    /**
     * Re-fetches the profile after a successful update and writes it into the local row and the
     * form hints. Its spinner blocks the screen until onPostExecute.
     */
    private class getUserProfileAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Keeps the database open until onPostExecute, even if onDestroy closes it first.
            mydb.acquireReference();
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Updating");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            getUserProfile();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A destroyed screen has already lost the dialog's window.
            if (!isDestroyed()) progressDialog.dismiss();
            // A failed or refused fetch leaves the stored row and the screen as they are.
            if (!status || !is_login) {
                mydb.releaseReference();
                return;
            }
            //UPDATE USER DETAIL and DISPLAY the newest info
            mydb.execSQL("UPDATE mst_user_setting SET user_fullname = ? WHERE user_id = ?", new Object[]{currentuserFullname, dbuserID});
            mydb.execSQL("UPDATE mst_user_setting SET user_name = ? WHERE user_id = ?", new Object[]{currentuserUsername, dbuserID});
            mydb.execSQL("UPDATE mst_user_setting SET user_email = ? WHERE user_id = ?", new Object[]{currentuserEmail, dbuserID});
            mydb.execSQL("UPDATE mst_user_setting SET user_cover_url = ? WHERE user_id = ?", new Object[]{currentuserPhotoUrl, dbuserID});
            mydb.execSQL("UPDATE mst_user_setting SET user_contact = ? WHERE user_id = ?", new Object[]{currentuserMobile, dbuserID});
            Log.d("SigningInProfile", "Updated the user details from online into DB after login success");

            // Reads back the first row only to log its id and login flag, as a check after the
            // writes.
            Cursor resultSet = mydb.rawQuery("SELECT * FROM mst_user_setting", null);
            if (resultSet != null) {
                resultSet.moveToFirst();
                String dumpData = "user_id=" + resultSet.getString(resultSet.getColumnIndex("user_id")) + ", user_is_login=" + resultSet.getString(resultSet.getColumnIndex("user_is_login"));
                Log.e("SigningInProfile", dumpData);
                resultSet.close();
            }

            // set user details
            e_fname.setHint(currentuserFullname);
            e_username.setHint(currentuserUsername);
            e_email.setHint(currentuserEmail);
            e_contact.setHint(currentuserMobile);

            //set user profile picture
            if (currentuserPhotoUrl.equals("")) {
                GlideApp.with(context)
                        .load(R.drawable.logo)
                        .centerInside()
                        .into(memPPImg);
            } else {
                String imageUrl = getString(R.string.url_photo) + currentuserPhotoUrl;
                Log.d("user profile photo", " Image Url : " + imageUrl);
                GlideApp.with(context)
                        .load(imageUrl)
                        .fitCenter()
                        .centerInside()
                        .into(memPPImg);
            }

            // Releases the reference taken in onPreExecute, which the early return above also
            // does.
            mydb.releaseReference();
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Background fetch of the full profile. It makes the same session check as updateProfile, then
     * the last entry of the profile array fills the currentuser fields. The user id and session
     * are appended without URL encoding. Results go to status, is_login and status_message for
     * getUserProfileAsync to read.
     */
    private void getUserProfile() {
        String jsonS = "";
        String url = getString(R.string.url_address_lh) + getString(R.string.url_main_ver) + "private/profile.php?u=" +
                dbuserID + "&s=" + dbuserSession;

        try {
            // log without the query, which carries the session
            Log.d("Url=", url.substring(0, url.indexOf('?')));
            URL urls = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) urls.openConnection();
            InputStream in = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            jsonS = sb.toString();

            urlConnection.disconnect();
            in.close();
            sb.delete(0, sb.length());


            // These locals shadow the login_msg field, so this fetch never changes the message
            // used by the logout toast.
            String login_msg = "";
            String login_status = "";
            JSONObject jObject = new JSONObject(jsonS);
            JSONArray jlogin = jObject.getJSONArray("session");

            for (int i = 0; i < jlogin.length(); i++) {
                JSONObject rObject = jlogin.getJSONObject(i);
                login_status = rObject.getString("status");
                login_msg = rObject.getString("message");
            }

            if (login_status.equals("YES")) {
                Log.d("profileinfo ", "status: " + login_status + " message: " + login_msg);

                JSONArray jProfile = jObject.getJSONArray("profile");

                for (int i = 0; i < jProfile.length(); i++) {
                    JSONObject rObject = jProfile.getJSONObject(i);
                    currentuserID = rObject.getString("id");
                    currentuserMID = rObject.getString("member_id");
                    currentuserUsername = rObject.getString("username");
                    currentuserFullname = rObject.getString("full_name");
                    currentuserEmail = rObject.getString("email");
                    currentuserGender = rObject.getString("gender");
                    currentuserNation = rObject.getString("nation");
                    currentuserMobile = rObject.getString("mobile_num");
                    currentuserDOB = rObject.getString("dob");
                    currentuserStatus = rObject.getString("status");
                    currentuserMSince = rObject.getString("member_since");
                    // A missing key in any profile entry throws, so the fetch counts as failed
                    // with status set to false.
                    currentuserPhotoUrl = rObject.getString("cover_photo");
                    Log.d("profileinfo", String.valueOf(jProfile));
                }
                is_login = true;
                status_message = "";
            } else {
                is_login = false;
                status_message = login_msg;
            }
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
        } catch (Exception e) {
            Log.e("SarawakClub", "Exception ", e);
            e.printStackTrace();
            status = false;
            status_message = "Connection Fail";
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar Up arrow, enabled in onCreate, behaves like Back.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Requests finalization and garbage collection, then closes this activity's database
        // handle if it is still open.
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
        if (mydb.isOpen()) {
            mydb.close();
        }
        super.onDestroy();
    }

    /**
     * Runs updateProfile off the UI thread behind a spinner that cannot be cancelled, then acts on
     * the fields it set.
     */
    public class UpdateProfileAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(ActivityUpdateProfile.this);
            pDialog.setTitle("Updating Profile");
            pDialog.setMessage("Please Wait...");
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
            super.onPreExecute();
            // Keeps the database open until onPostExecute, even if onDestroy closes it first.
            mydb.acquireReference();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            updateProfile();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A destroyed screen has already lost the dialog's window.
            if (!isDestroyed()) pDialog.dismiss();
            // Three outcomes: no usable response shows Update Failed; a refused session logs the
            // user out; otherwise the result toast is shown and the profile is re-fetched.
            if (status == true) {  //got info from api
                if (is_login == true) {  //login success

                    // The toast waits one second. It reads updateStatus and updateMsg, so its text
                    // reflects the server's profile_update entry.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Toast approveComment = Toast.makeText(getApplicationContext(), updateStatus.equals("YES") ? updateMsg + "Update Successful." : "Update Failed. " + updateMsg, Toast.LENGTH_SHORT);
                            approveComment.show();
                        }
                    }, 1000);

                    // Started right away, so the re-fetch overlaps the delayed toast. It reuses
                    // status and is_login, which this method has already read.
                    new getUserProfileAsync().execute();

                } else {
                    Toast toast = Toast.makeText(context, login_msg + " . Logging Out...", Toast.LENGTH_SHORT);
                    toast.show();
                    // Deleting every row of the user table clears the stored session. Two seconds
                    // later, check-in starts in a new task with the old task cleared, so Back
                    // cannot return to this screen.
                    mydb.execSQL("DELETE FROM mst_user_setting");

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Intent i=new Intent(context, ActivityCheckIn.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    }, 2000);
                }
            }
            else {
                Toast approveFailed = Toast.makeText(getApplicationContext(),"Update Failed.",Toast.LENGTH_SHORT);
                approveFailed.show();
            }
            // Released on every path, after the last database use above.
            mydb.releaseReference();
            super.onPostExecute(aVoid);
        }


    }

}
