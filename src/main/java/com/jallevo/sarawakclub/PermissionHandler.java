/*
 * Provides a network-connectivity check and a single batched runtime permission request.
 * isNetworkConnected uses whichever connectivity API matches the device's SDK level.
 * getAllNeededPermission collects each listed permission that has not been granted and asks for
 * all of them in one request. Because the answer arrives later through the activity's
 * onRequestPermissionsResult under the given request code, a return of true only means that
 * nothing needed asking.
 */
package com.jallevo.sarawakclub;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

public class PermissionHandler {

    Context mContext;

    public PermissionHandler() {

    }

    public PermissionHandler(Context context) {
        mContext = context;
    }


    /**
     * From API 23 the check uses getActiveNetwork, and before that getActiveNetworkInfo; a null
     * result gives false. It only tests that a default network exists, not that it reaches any
     * server.
     */
    public  boolean isNetworkConnected(Context context) {
        ConnectivityManager netCon = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return netCon.getActiveNetwork() != null;
        } else {
            return netCon.getActiveNetworkInfo() != null;
        }
    }

    /**
     * Returns true from API 23 (Android 6.0) onward, where dangerous permissions are granted at
     * run time rather than at install.
     */
    private static boolean useRunTimePermissions() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean getAllNeededPermission(Activity activity, int request_code) {


        ArrayList<String> listPermissionNeeded = new ArrayList<>();

        // Below API 23 the list stays empty, so the method returns true without prompting.
        if (useRunTimePermissions()) {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.CAMERA);
            }

            if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.BLUETOOTH);
            }

            if (activity.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
            }

            if (activity.checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.INTERNET);
            }

            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

        }

        // requestPermissions is asynchronous and returns at once, so false here means the request
        // has started, not that it was refused.
        if (!listPermissionNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(activity, listPermissionNeeded.toArray(new String[listPermissionNeeded.size()]), request_code);
            return false;
        }

        return true;
    }
}
