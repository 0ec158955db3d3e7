package com.jallevo.sarawakclub;

import android.content.Context;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Helpers shared by the screens: the keyboard, password hashing, the session check and the
 * temporary photo folder, which is created here so that it exists before a photo is saved.
 */
public class UtilitiesHandler {

    private Context mContext;

    public UtilitiesHandler(Context context) {
        mContext = context;
        File tempDir = getTempPhotoDir();
        if (!tempDir.exists() && !tempDir.mkdirs()) {
            Log.e("UtilitiesHandler", "Cannot create " + tempDir);
        }
    }

    private File getTempPhotoDir() {
        return new File(Environment.getExternalStorageDirectory() + mContext.getString(R.string.photo_temp_dir));
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The lowercase hex MD5 digest of the text, the form in which the backend keeps passwords.
     */
    public String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException("MD5 unavailable", e);
        }
    }

    /**
     * Asks the backend whether the session is still the user's current one. Runs on the calling
     * thread, so StrictMode's checks are lifted there. Any failure counts as not available.
     */
    public boolean CheckSessionAvailability(String userId, String sessionId) {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        String status = "";
        try {
            URL url = new URL(mContext.getString(R.string.url_address_lh) + mContext.getString(R.string.url_main_ver)
                    + "private/profile.php?u=" + userId + "&s=" + sessionId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder json = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line);
            }
            reader.close();
            conn.disconnect();
            JSONArray session = new JSONObject(json.toString()).getJSONArray("session");
            for (int i = 0; i < session.length(); i++) {
                status = session.getJSONObject(i).getString("status");
            }
        } catch (Exception e) {
            Log.e("UtilitiesHandler", "Session check failed", e);
        }
        return status.equals("YES");
    }

    /**
     * Deletes the files in the temporary photo folder.
     */
    public void RemoveAllTempPhotos() {
        File[] photos = getTempPhotoDir().listFiles();
        if (photos != null) {
            for (File photo : photos) {
                if (photo.isFile() && !photo.delete()) {
                    Log.e("UtilitiesHandler", "Cannot delete " + photo);
                }
            }
        }
    }
}
