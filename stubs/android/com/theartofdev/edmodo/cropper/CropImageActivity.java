/*
 * Stand-in for the Android Image Cropper library (not served by any reachable registry), written
 * for this app from its callers. Shows the picture with a Crop button; Crop cuts the largest
 * centred area of the asked aspect ratio, writes it as a JPEG file and returns RESULT_OK with that
 * file's Uri. Back returns RESULT_CANCELED.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CropImageActivity extends Activity {

    private Bitmap picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        try (InputStream in = getContentResolver().openInputStream(source)) {
            picture = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e("CropImageActivity", "Cannot read " + source, e);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView preview = new ImageView(this);
        preview.setImageBitmap(picture);
        Button crop = new Button(this);
        crop.setText("Crop");
        crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropAndFinish();
            }
        });
        layout.addView(crop);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
    }

    private void cropAndFinish() {
        if (picture == null) {
            finish();
            return;
        }
        int aspectX = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        int width = picture.getWidth();
        int height = picture.getHeight();
        // Unlike the library, where the user moves and resizes the crop window, this stub always
        // takes the largest centred area of the asked ratio, and keeps the whole picture when no
        // ratio was set.
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                width = height * aspectX / aspectY;
            } else {
                height = width * aspectY / aspectX;
            }
        }
        Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2, (picture.getHeight() - height) / 2, width, height);
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file)));
        } catch (Exception e) {
            Log.e("CropImageActivity", "Cannot write " + file, e);
        }
        finish();
    }
}
