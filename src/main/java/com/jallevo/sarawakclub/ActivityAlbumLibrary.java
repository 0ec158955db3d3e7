/*
 * Lists JPEG and PNG images from shared external media in a three-column grid, newest first, and
 * returns the path of the tapped image to the activity that opened it. onCreate builds the grid
 * around an empty list, then retrievePhotos queries MediaStore and adds one entry per result row.
 * For each cell, the adapter treats the entry's id as a file path, shows it as the label and loads
 * a thumbnail from it with Picasso. Tapping a cell reads that label back and ends the activity
 * with RESULT_OK and the path in the "albums" extra.
 */
package com.jallevo.sarawakclub;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class ActivityAlbumLibrary extends AppCompatActivity {

    private RecyclerView gridRecyclerView;
    private ArrayList<SpArrayList> gridArrPhotoList;
    private CustomAdapter gridAdapter;
    private UtilitiesHandler uHandler;
    SQLiteDatabase mydb;

    private int count;
    private int MAX_COUNT = 8;
    private String photolistStr = "";

    PermissionHandler pHandler = new PermissionHandler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_library);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        gridRecyclerView = findViewById(R.id.photo_album_recycler_view);
        gridArrPhotoList = new ArrayList<>();
        gridAdapter = new CustomAdapter(gridArrPhotoList);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), 3);
        gridRecyclerView.setLayoutManager(gridLayoutManager);
        gridRecyclerView.setAdapter(gridAdapter);

        retrievePhotos();

    }

    /**
     * Reads the whole cursor on the calling thread before onCreate returns, adding each row to the
     * list the adapter already holds.
     */
    private void retrievePhotos() {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // Set the projection
        String projection[] = { MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DISPLAY_NAME};
        // Set the order
        String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";

        String mimeType1 = "image/jpeg";
        String mimeType2 = "image/png";
        String mimeType3 = "image/jpg";
        String[] selectionArgs = { mimeType1, mimeType2, mimeType3 };

        // The three "=?" placeholders are filled in order from selectionArgs. Adding a type
        // needs both another "or MIME_TYPE=?" clause and another argument.
        String selection = MediaStore.Files.FileColumns.MIME_TYPE + "=?" + " or "
        + MediaStore.Files.FileColumns.MIME_TYPE + "=?" + " or " + MediaStore.Files.FileColumns.MIME_TYPE + "=?";

        // Query for the image files
        Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, orderBy);
        // The finally block closes the cursor even if a column lookup or read inside the loop
        // throws.
        try {
            while (cursor.moveToNext()) {
                int count = cursor.getCount();

                // getColumnIndexOrThrow throws IllegalArgumentException for a column outside the
                // projection; both columns used here are in it.
                final int dpColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                // Get the column index
                int columnUrl = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);

                // Add the contents into the array list
                gridArrPhotoList.add(new SpArrayList(cursor.getString(dpColumn), cursor.getString(columnUrl), cursor.getString(dpColumn)));
                gridAdapter.notifyItemChanged(count);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Grid entry for one image; the query loop passes the display name as name and imageMain and
     * the DATA column path as id, following the constructor order (name, id, imageMain).
     */
    public class SpArrayList extends Arraylist {
        String name = "";
        String imageMain = "";

        public SpArrayList(String name, String id, String imageMain) {
            super(id);
            this.name 	     	= name;
            // id is stored again after super(id), so the field set in the base class also holds
            // the path.
            this.id  		    = id;
            this.imageMain 		= imageMain;
        }

        public String getImageMain() {
            return imageMain;
        }
    }

    public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.MyViewHolder>{
        private ArrayList<SpArrayList> dataSet;

        @Override
        public CustomAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_photo_album, parent, false);
            MyViewHolder myViewHolder = new MyViewHolder(view);
            return myViewHolder;
        }
        public class MyViewHolder extends RecyclerView.ViewHolder {

            TextView txtViewTitle;
            ImageView imageViewMain;
            LinearLayout lLayout;

            ImageView imageViewTick;
            boolean isTick = false;

            public MyViewHolder(View itemView) {
                super(itemView);

                this.txtViewTitle = (TextView) itemView.findViewById(R.id.lay_photo_id);
                this.imageViewMain = (ImageView) itemView.findViewById(R.id.lay_photo_image);

                // The listener is attached once, when the holder is created, and reads the label
                // only at click time. After a holder is recycled, a tap therefore returns the path
                // of whichever row is bound to it at that moment.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String urlString = txtViewTitle.getText().toString();
                        Log.d("Sarawak Club", "Url String: " + urlString);

                        Intent intent = new Intent();
                        // The caller must read the result with this same "albums" key to get the
                        // file path.
                        intent.putExtra("albums", urlString);
                        setResult(RESULT_OK, intent);
                        // finish hands the RESULT_OK intent back to the activity that started this
                        // one.
                        finish();


                    }
                });
            }
        }

        public CustomAdapter(ArrayList<SpArrayList> data) {
            this.dataSet = data;
        }

        @Override
        public void onBindViewHolder(CustomAdapter.MyViewHolder holder, final int listPosition) {

            TextView textViewName = holder.txtViewTitle;
            ImageView imageViewMain = holder.imageViewMain;

            // The id holds the file path from the DATA column, and it serves as both the label
            // text and the image source.
            final String url = dataSet.get(listPosition).getId();

            textViewName.setText(dataSet.get(listPosition).getId());

            File f = new File(url);
            // centerCrop scales the image until it fills 200x200, then trims the overflow; a
            // 4000x3000 photo scales to about 267x200, and about 33 pixels come off each side.
            Picasso.get().load(f).resize(200,200).centerCrop().into(imageViewMain);


        }

        @Override
        public int getItemCount() {
            // RecyclerView calls this often, so the message is logged repeatedly for the same
            // count.
            Log.d("MyTest","Total Data " + String.valueOf(dataSet.size()));
            return dataSet.size();
        }

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() ) {
            // The up arrow in the action bar arrives as android.R.id.home and is handled like the
            // back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onDestroy() {
        super.onDestroy();

        // Requests finalization and garbage collection once the activity is torn down; the runtime
        // treats these calls only as hints.
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
