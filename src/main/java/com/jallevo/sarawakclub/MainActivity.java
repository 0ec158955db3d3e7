/*
 * Hosts the app's main screen: a container frame whose fragment is swapped from a sliding side
 * menu, and a menu header that shows the signed-in user's name and photo. onCreate opens the local
 * SQLite database first, because the header lookup and sign-out both use it. It then adds the
 * start fragment, injects the sliding menu layout, fills the menu list and reads the stored user
 * row. Menu taps go through MenuAdapter to switchFragment, which maps item ids 1 to 9 to
 * fragments, and the adapter re-tints the chosen row. Sign-out deletes the stored user row and,
 * two seconds later, opens the check-in screen and finishes.
 */
package com.jallevo.sarawakclub;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yarolegovich.slidingrootnav.SlidingRootNav;
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    /**
     * Opened in initDB and closed in onDestroy; it holds the mst_user_setting table that
     * getUserDetails reads and sign-out empties.
     */
    private SQLiteDatabase mydb;
    private SlidingRootNav slidingRootNav;
    private String[] screenTitles;
    private Drawable[] screenIcons;

    /**
     * The empty defaults stay in place when no user row exists, so the header then shows an empty
     * name.
     */
    private String userID = "";
    private String userSession = "";
    private String userFullName = "";
    private String userName = "";
    /**
     * Unlike the other fields this one starts as null; null and "" both select the bundled default
     * picture in onCreate.
     */
    private String userCoverPhoto;
    private String userLoginStatus = "";
    private String userLoginMessage = "";

    private LinearLayout menuLinear;
    private ImageView profileImage;
    private TextView profileName;
    private Context context;


    public FragmentManager fm;
    private FrameLayout containerFrame;

    //RecyclerView Related
    private ArrayList<MenuArrayList> menuArrayList;
    private MenuAdapter menuAdapter;
    private RecyclerView menuRecyclerView;

    private PermissionHandler pHandler = new PermissionHandler();
    boolean isMenuInflated =false;

    /**
     * The fragment manager is fetched when the activity object is constructed, so fm is already
     * set when onCreate starts a transaction.
     */
    public MainActivity(){
        fm = getSupportFragmentManager();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //initialize DB
        initDB();

        context = this;

        containerFrame = (FrameLayout)findViewById(R.id.container);
        // The start fragment is added only on a fresh launch; on recreation the fragment manager
        // restores the earlier fragment, and adding again would put a second one in the container.
        if (savedInstanceState == null) {
            Fragment fragment = new FragmentMain();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(containerFrame.getId(), fragment);
            ft.commit();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhiteTrans80));
        setSupportActionBar(toolbar);

        // inject() adds menu_drawer to the view tree, so menu_linear, menu_list and the sign-out
        // button can be found only after this call. The content ignores clicks while the menu is
        // open, and withSavedState restores the menu's open or closed state.
        slidingRootNav = new SlidingRootNavBuilder(this)
                .withToolbarMenuToggle(toolbar)
                .withMenuOpened(false)
                .withContentClickableWhenMenuOpened(false)
                .withSavedState(savedInstanceState)
                .withMenuLayout(R.layout.menu_drawer)
                .inject();

        menuLinear = (LinearLayout)findViewById(R.id.menu_linear);
        menuRecyclerView = (RecyclerView)findViewById(R.id.menu_list);

        menuArrayList = new ArrayList<>();
        // The adapter keeps this same list instance, so initMenuItems fills it in place and then
        // notifies the adapter.
        menuAdapter = new MenuAdapter(menuArrayList,this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        menuRecyclerView.setLayoutManager(linearLayoutManager);
        menuRecyclerView.setAdapter(menuAdapter);

        initMenuItems();

        // This has to run after initDB, because it queries mydb.
        getUserDetails();

        Button signOut = (Button)findViewById(R.id.menu_sign_out);
        signOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getBaseContext(), "Signing Out...", Toast.LENGTH_LONG).show();
                Log.d("SarawakClub","Logging Out Now");

                // Removes every stored user row, so the next getUserDetails finds none and falls
                // back to the empty defaults.
                mydb.execSQL("DELETE FROM mst_user_setting");

                final Handler handler = new Handler();
                // After 2000 ms the check-in screen is started, and finish() removes this activity
                // so Back does not return to it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(MainActivity.this,ActivityCheckIn.class);
                        startActivity(i);
                        finish();
                    }

                }, 2000);

            }
        });

        profileImage = (ImageView) findViewById(R.id.userProfileImg);
        if(userCoverPhoto == null || userCoverPhoto.equals("")){
            GlideApp
                    .with(context)
                    .load(R.drawable.boy)
                    .centerInside()
                    .into(profileImage);
        }else {
            // A stored cover value is turned into a URL by prefixing the url_photo string
            // resource; for example, a value of "a.jpg" loads url_photo followed by "a.jpg".
            String imageUrl = getString(R.string.url_photo) + userCoverPhoto;
            Log.d("user profile photo", " Image Url : " + imageUrl);

            GlideApp.with(context)
                    .load(imageUrl)
                    .fitCenter()
                    .centerInside()
                    .into(profileImage);
        }



    }

    /**
     * permitAll lifts every StrictMode thread check, so disk and network work on the main thread
     * is neither reported nor penalised; openOrCreateDatabase creates the private database file on
     * first run.
     */
    private void initDB(){
        //Overriding StrictMode Policy
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mydb = openOrCreateDatabase("sarawakclub_db",MODE_PRIVATE,null);

    }

    /**
     * Only the first row is read, with columns looked up by name, so the table must have all six
     * columns; an empty table leaves every field at its default.
     */
    private void getUserDetails(){

        Cursor cursor = mydb.rawQuery("SELECT * FROM mst_user_setting", null);

        Log.d("SarawakClubMENU","get user info from database");

        if(cursor != null && cursor.getCount() >0){
            cursor.moveToFirst();
            userID = cursor.getString(cursor.getColumnIndex("user_id"));
            userSession = cursor.getString(cursor.getColumnIndex("session_id"));
            userName = cursor.getString(cursor.getColumnIndex("user_name"));
            userLoginStatus = cursor.getString(cursor.getColumnIndex("user_is_login"));
            userFullName = cursor.getString(cursor.getColumnIndex("user_fullname"));
            userCoverPhoto = cursor.getString(cursor.getColumnIndex("user_cover_url"));
        }
        if (cursor != null) {
            cursor.close();
        }

        // The header name is set even when no row was found, in which case it shows the empty
        // default.
        profileName = (TextView)findViewById(R.id.menu_profile_name);
        profileName.setText(userFullName);

    }

    /**
     * The list is cleared first so that repeated calls do not duplicate rows. Ids "1" to "9" are
     * parsed in the click handler and become switchFragment selections. The last item has
     * isDivider "YES", so it is drawn as a divider and ignores taps. Every icon is 0.
     */
    private void initMenuItems(){

        menuArrayList.clear();
        menuArrayList.add(new MenuArrayList("1","Welcome",0,"NO"));
        menuArrayList.add(new MenuArrayList("2","Profile",0,"NO"));
        menuArrayList.add(new MenuArrayList("3","Reservation",0,"NO"));
        menuArrayList.add(new MenuArrayList("4","Reciprocal Cards",0,"NO"));
        menuArrayList.add(new MenuArrayList("5","Happenings",0,"NO"));
        menuArrayList.add(new MenuArrayList("6","Club Amenities",0,"NO"));
        menuArrayList.add(new MenuArrayList("7","Club Bye-Laws",0,"NO"));
        menuArrayList.add(new MenuArrayList("8","About Us",0,"NO"));
        menuArrayList.add(new MenuArrayList("9","Contact Us",0,"NO"));
        menuArrayList.add(new MenuArrayList("0","",0,"YES"));

        menuAdapter.notifyDataSetChanged();


    }

    /**
     * This always returns false, so HiddenMenuClickConsumer never consumes a touch.
     */
    public boolean isMenuInflated(){
        return false;
    }

    //Load Fragment Container
    public void switchFragment(int selection){

        // This placeholder is replaced in every matching branch; any other selection, such as 0 or
        // 10, returns before a transaction starts, so the screen is unchanged.
        Fragment fragment = new Fragment();

        if(selection == 1){

            fragment = new FragmentMain();


        }else if(selection == 2){

            fragment = new FragmentProfile();

        }else if(selection == 3){


            fragment = new FragmentReservation();

        }else if(selection == 4){

            fragment = new FragmentReciprocalCard();


        }else if(selection == 5){

            fragment = new FragmentHappenings();

        }else if(selection == 6){

            fragment = new FragmentClubAmenities();

        }else if(selection == 7){

            fragment = new FragmentClubByeLaws();

        }else if(selection == 8){

            fragment = new FragmentAboutUs();

        }else if(selection == 9){

            fragment = new FragmentContactUs();

        }else{
            return;
        }

        // replace removes the current fragment from the container, and because nothing is added to
        // the back stack, Back does not return to the previous section.
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(containerFrame.getId(), fragment);
        ft.commit();

    }


    /**
     * One menu row. The id goes to the Arraylist superclass and is read back with getId in the
     * click handler, and isDivider is the string "YES" or "NO", compared with equals.
     */
    public class MenuArrayList extends Arraylist {

        String name;
        int icon;
        String isDivider;

        public MenuArrayList(String id,String name, int icon,String isDivider) {
            super(id);
            this.name = name;
            this.icon = icon;
            this.isDivider = isDivider;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getIcon() {
            return icon;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }

        public String getIsDivider() {
            return isDivider;
        }

        public void setIsDivider(String isDivider) {
            this.isDivider = isDivider;
        }
    }

    public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MyViewHolder>{

        private ArrayList<MenuArrayList> dataSet;
        private Context context;
        /**
         * Holds every bound row's icon and title, appended in bind order; clearAllTint walks all
         * of them, and createTint indexes them by adapter position.
         */
        private ArrayList<ImageView> imageArray;
        private ArrayList<TextView> nameArray;

        public class MyViewHolder extends RecyclerView.ViewHolder{

            TextView textView;
            ImageView imageView;
            LinearLayout linearLayout;
            FrameLayout frameLayout;

            public MyViewHolder(View itemView) {
                super(itemView);
                this.textView = (TextView)itemView.findViewById(R.id.menu_item_title);
                this.imageView = (ImageView)itemView.findViewById(R.id.menu_item_icon);
                this.linearLayout = (LinearLayout)itemView.findViewById(R.id.menu_item_frame);
                this.frameLayout = (FrameLayout)itemView.findViewById(R.id.menu_item_divider_frame);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A tap on a divider row does nothing. Otherwise the row's id is parsed
                        // and passed to switchFragment, so "3" opens FragmentReservation; then
                        // every row is reset to colorPrimary, the tapped row gets
                        // colorPrimarySolid, and the menu closes with animation.
                        if(dataSet.get(getAdapterPosition()).getIsDivider().equals("NO")) {

                            switchFragment(Integer.parseInt(dataSet.get(getAdapterPosition()).getId()));

                            clearAllTint();
                            createTint(getAdapterPosition());

                            slidingRootNav.closeMenu(true);
                        }

                    }
                });

            }

        }


        public MenuAdapter(ArrayList<MenuArrayList> data,Context context){

            this.dataSet = data;
            this.context = context;
            this.imageArray = new ArrayList<ImageView>();
            this.nameArray = new ArrayList<TextView>();

        }


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because RecyclerView attaches row views itself.
            View view = inflater.inflate(R.layout.menu_item_option,parent,false);
            MyViewHolder myViewHolder = new MyViewHolder(view);
            return myViewHolder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int listPosition) {

            TextView textViewName = holder.textView;
            ImageView imageView = holder.imageView;
            LinearLayout linearLayout = holder.linearLayout;
            FrameLayout frameLayout = holder.frameLayout;

            imageArray.add(imageView);
            nameArray.add(textViewName);


            // A normal row hides the divider frame and shows the title row, and a divider row does
            // the reverse, so each bind sets both visibilities for views that get recycled.
            if(dataSet.get(listPosition).getIsDivider().equals("NO")) {

                frameLayout.setVisibility(View.GONE);
                linearLayout.setVisibility(View.VISIBLE);
                textViewName.setText(dataSet.get(listPosition).getName());
                dataSet.get(listPosition).getIcon();

                // Highlighting position 0 on bind makes "Welcome" appear selected at start, which
                // matches the FragmentMain added in onCreate.
                if(listPosition == 0){
                    clearAllTint();
                    createTint(listPosition);
                }


            }else{

                frameLayout.setVisibility(View.VISIBLE);
                linearLayout.setVisibility(View.GONE);

            }

        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }

        public void clearAllTint(){

            for(int i=0;i<imageArray.size();i++){
                // MULTIPLY scales each icon pixel by the tint colour.
                imageArray.get(i).setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
                nameArray.get(i).setTextColor(context.getResources().getColor(R.color.colorPrimary));

            }

        }

        public void createTint(int selection){

            imageArray.get(selection).setColorFilter(ContextCompat.getColor(context, R.color.colorPrimarySolid), PorterDuff.Mode.MULTIPLY);
            nameArray.get(selection).setTextColor(context.getResources().getColor(R.color.colorPrimarySolid));

        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The database is closed only if it is still open.
        if(mydb.isOpen()){
            mydb.close();
        }

    }
}
