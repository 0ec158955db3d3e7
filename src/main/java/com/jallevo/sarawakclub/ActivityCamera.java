package com.jallevo.sarawakclub;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a picture with the device's camera app and saves it as a JPEG in the temporary photo
 * folder. Returns RESULT_OK with the file's name in the "photos" extra, or RESULT_CANCELED when
 * the user backs out or the picture cannot be saved.
 */
public class ActivityCamera extends AppCompatActivity {

    static final int TAKE_PICTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new UtilitiesHandler(this);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PICTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap picture = null;
        if (requestCode == TAKE_PICTURE && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            picture = (Bitmap) data.getExtras().get("data");
        }
        if (picture == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        String fileName = "camera_" + System.currentTimeMillis() + ".jpg";
        File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.photo_temp_dir), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            setResult(RESULT_OK, new Intent().putExtra("photos", fileName));
        } catch (IOException e) {
            Log.e("ActivityCamera", "Cannot save " + file, e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
