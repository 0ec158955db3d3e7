/*
 * Shows one or more remote images full-screen, one per page. onCreate reads a comma-separated list
 * of names from the "uri" or "url" intent extra and notes which one it used in isUri or isUrl. It
 * then hands the list to CustomPagerAdpater on an ExtendedViewPager. Each page turns its name into
 * an address from string resources and has Picasso load it through the shared transformation, with
 * a spinner as placeholder. The close button and the home menu item both leave through
 * onBackPressed.
 */
package com.jallevo.sarawakclub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.Arrays;

public class PhotoPreview extends AppCompatActivity{
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();

    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;

    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    UtilitiesHandler uHandler;

    /**
     * Image names in display order, filled once in onCreate and shared by reference with the
     * adapter, so getCount follows it.
     */
    private ArrayList<String> photoArrays;
    private CustomPagerAdpater customPagerAdpater;
    private ExtendedViewPager viewPager;
    /**
     * Never assigned, so it stays 0 and the pager opens on the first photo.
     */
    private int currentPos;
    private String imageUris, imageUrls;
    FloatingActionButton closeview;
    /**
     * At most one of these is set, because onCreate picks one extra over the other;
     * instantiateItem builds the address according to whichever is true.
     */
    boolean isUrl=false,isUri=false;
    CircularProgressDrawable circularProgressDrawableBig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_preview);

        uHandler = new UtilitiesHandler(this);
        viewPager = (ExtendedViewPager)findViewById(R.id.imagePager);

        photoArrays = new ArrayList<String>();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            imageUris = extras.getString("uri");
            imageUrls = extras.getString("url");
            // The "uri" extra wins when both are non-empty, and "a,b,c" becomes three pages. If
            // neither extra is present, the list stays empty and the pager shows nothing.
            if (imageUris != null && imageUris.length()>0) {
                photoArrays.addAll(Arrays.asList(imageUris.split(",")));
                isUri=true;
            }else if(imageUrls != null && imageUrls.length()>0){
                isUrl=true;
                photoArrays.addAll(Arrays.asList(imageUrls.split(",")));
            }
        }

        customPagerAdpater = new CustomPagerAdpater(this, photoArrays);
        viewPager.setAdapter(customPagerAdpater);
        viewPager.setCurrentItem(currentPos);
        // The off-screen limit equals the photo count, so built pages are kept rather than
        // destroyed and reloaded while swiping.
        viewPager.setOffscreenPageLimit(photoArrays.size());

        closeview=(FloatingActionButton)findViewById(R.id.close_view);
        closeview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Passes the bitmap through at its own size. For an 800x600 source, targetWidth is 800 and the
     * ratio 0.75 gives targetHeight 600, so createScaledBitmap returns the source itself and
     * nothing is recycled. Only if the truncating int cast gives another height is a new bitmap
     * made, and then Picasso's contract requires the source to be recycled.
     */
    Transformation transformation = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            int targetWidth = source.getWidth()*100/100;
            double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
            int targetHeight = (int) (targetWidth * aspectRatio);
            Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
            if (result != source) {
                // Same bitmap is returned if sizes are the same
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "transformation" + " desiredWidth";
        }
    };

    private class CustomPagerAdpater extends PagerAdapter {

        Context context;
        ArrayList<String> images;
        LayoutInflater layoutInflater;


        public CustomPagerAdpater(Context context, ArrayList<String> images) {
            this.context = context;
            this.images = images;
            layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View itemView = layoutInflater.inflate(R.layout.lay_photo_pager,
                    container, false);

            final ImageView imageView = (ImageView) itemView
                    .findViewById(R.id.lay_pager_image);

            // Each page gets a fresh spinner tinted with colorPrimary. It is started first so it
            // animates as Picasso's placeholder until the image arrives.
            CircularProgressDrawable circularProgressDrawableBig =  new CircularProgressDrawable(PhotoPreview.this);
            circularProgressDrawableBig.setStrokeWidth(20);
            circularProgressDrawableBig.setCenterRadius(50);
            circularProgressDrawableBig.setColorFilter(PhotoPreview.this.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            circularProgressDrawableBig.start();


            if(isUri){
                // In uri mode, the address is the image base URL from resources followed by the
                // name as given.
                Uri uri = Uri.parse(getString(R.string.url_images)+images.get(position));
                Log.d("PhotoPreview","Uri : "+uri);
                Picasso.get()
                        .load(uri)
                        .transform(transformation)
                        .placeholder(circularProgressDrawableBig)
                        .into(imageView);
            }

            if(isUrl){
                // In url mode, url_photo_ext goes between the base URL and the name.
                String url =getString(R.string.url_images)+getString(R.string.url_photo_ext)+images.get(position);
                Log.d("PhotoPreview","Url "+url);
                Picasso.get()
                        .load(url)
                        .transform(transformation)
                        .placeholder(circularProgressDrawableBig)
                        .into(imageView);
            }

            // PagerAdapter expects the page to be added to the container before it is returned.
            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout)object);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks for pending finalizers to run and for a collection once the activity is gone; the
        // runtime treats both as hints.
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

}
