/*
 * Opens either the camera screen or the album screen, chosen by the "TYPE" string extra, and
 * receives the picked image's location back as a file Uri in picUri. An absent or unrecognised
 * TYPE instead shows a dialog that cannot be cancelled, and its OK button finishes the activity.
 * Results are matched by request code: ACTION_CAMERA and ACTION_GALLERY rebuild picUri from a path
 * extra, while PIC_CROP reads a bitmap from the "data" extra.
 */
package com.jallevo.sarawakclub;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;

public class ImageCropperActivity extends AppCompatActivity {

    private ImageView cropperIv;
    public boolean isFirstLoad = true;
    /**
     * Request codes given to startActivityForResult and matched again in onActivityResult.
     */
    static final int ACTION_CAMERA = 1;
    static final int ACTION_GALLERY = 2;
    final int PIC_CROP = 3;
    private Uri picUri;
    String currentPhotoPath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_cropper);

        Bundle extras = getIntent().getExtras();
        // Defaulting to "" lets a missing extras bundle and a missing "TYPE" key fall into the
        // same error branch.
        String typeStr = "";

        // The dialog is built up front but shown only in the two error branches; with
        // setCancelable(false), back or an outside tap cannot dismiss it, so OK followed by
        // finish() is the only way out.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Redirecting Page").setMessage("Anomalies Detected").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        AlertDialog alertDialog = builder.create();
        if (extras != null) {
            typeStr = extras.getString("TYPE", "");
        }
        // Only the exact strings "CAMERA" and "GALLERY" are accepted, and the check is
        // case-sensitive, so "camera" is treated as an error.
        if (!typeStr.equals("")) {
            if (typeStr.equals("CAMERA")) {
                Intent i = new Intent(this, ActivityCamera.class);
                startActivityForResult(i, ACTION_CAMERA);
            } else if (typeStr.equals("GALLERY")) {
                Intent i = new Intent(this, ActivityAlbumLibrary.class);
                startActivityForResult(i, ACTION_GALLERY);
            } else {
                //error with extra string error
                Log.d("Saradise", "Extra String Error");
                alertDialog.show();
            }
        } else {
            //error with extra string error
            Log.d("Saradise", "Extra String Error");
            alertDialog.show();
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled pick, returns here before data is
        // read, and picUri keeps whatever value it had.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == ACTION_CAMERA) {
            // The path is the external storage root, then the photo_temp_dir string resource, then
            // the file name from the "photos" extra, all joined with no separator added, so the
            // resource string has to supply the slashes.
            picUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + getString(R.string.photo_temp_dir) + data.getStringExtra("photos")));
            Log.d("picUri", String.valueOf(picUri));

        } else if (requestCode == ACTION_GALLERY) {
            // The gallery result carries the chosen file's path in the "albums" extra, and its Uri
            // is kept in picUri.
            picUri = Uri.fromFile(new File(data.getStringExtra("albums")));
            Log.d("uriGallery", picUri.toString());

        } else if (requestCode == PIC_CROP) {
            //get the returned data
            Bundle extras = data.getExtras();
            //get the cropped bitmap
            Bitmap thePic = (Bitmap) extras.get("data");
        }

    }

    /**
     * After normal teardown, this asks the runtime to run pending finalizers and then requests
     * garbage collection.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();

    }

}
