/*
 * Home screen fragment that shows the signed-in member's name and photo from the local SQLite
 * table and four horizontal lists of posts: upcoming events, sports and activities, promotions and
 * club notices. Each time the fragment resumes it starts a retrieveMainContentAsync task. On the
 * worker thread, getMainContent downloads and checks the main-content JSON. Back on the main
 * thread, initializeView parses the same text again into the category list and the post lists that
 * the adapters share. The task and the fragment pass results through fields (status, is_login,
 * status_message, jsonStr). A rejected session wipes the stored user row and, after TIME_OUT
 * milliseconds, moves to the check-in screen.
 */
package com.jallevo.sarawakclub;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMain extends Fragment {

    /**
     * Delay in milliseconds between the logging-out toast and opening ActivityCheckIn, passed to
     * Handler.postDelayed in onPostExecute; 1000 gives one second.
     */
    private static int TIME_OUT = 1000; //Time to launch the another activity
    private RecyclerView upcomingRecyclerView;
    private RecyclerView sportRecyclerView;
    private RecyclerView promoRecyclerView;
    private RecyclerView noticeRecyclerView;
    /**
     * Each adapter keeps a reference to the list object created for it in onCreateView. Reloads
     * therefore clear and add to those same lists and then call notifyDataSetChanged; assigning a
     * new ArrayList to a field would leave its adapter showing the old one.
     */
    private upcomingAdapter upcomingAdapter_2;
    private sportAdapter sportAdapter_2;
    private promoAdapter promoAdapter_2;
    private noticeAdapter noticeAdapter_2;
    private TextView userfullnamelbl;
    private Button btn_event_more,btn_sport_more,btn_promo_more,btn_notice_more;
    private ImageView userPP;
    private Activity activty;
    private Context context;

    /**
     * Category id most recently sent to ActivityMoreList by one of the first three More buttons.
     */
    private String thiscatid;

    /**
     * Opened in initDB and read by getUserDetails. onPostExecute writes to it when the session is
     * rejected, and onDestroy closes it.
     */
    private SQLiteDatabase mydb;
    /**
     * Filled from the first row of mst_user_setting; userID and userSession are sent as query
     * parameters on every content request.
     */
    private String userID,userSession,userStatus,userDOB,userEmail,userMobile,userNation,userLoginStatus,userGender,userLoginMessage;
    private String userFullname, userName, userCoverPhoto;

    /**
     * Refilled by initializeView from the "category" array in server order. The More buttons pick
     * entries by position, so that order decides which category each button opens.
     */
    private ArrayList<catArraylist> categoryList;
    private ArrayList<CustomArrayList> upcomingLists, sportLists, noticeLists,promoLists;
    /**
     * jsonStr holds the raw response body. getMainContent sets it only after the session is
     * accepted and the payload passes its checks, and initializeView parses it.
     */
    private String jsonStr,catIDStr,catNameStr;

    /**
     * Written by getMainContent on the worker thread and read by onPostExecute on the main thread.
     * status means the exchange completed without an exception; is_login means the server accepted
     * the session.
     */
    boolean status=false, is_login=false;
    /**
     * status_message is empty on success, the server's session message on rejection, and
     * "Connection Fail" after any caught exception. sessionStatus and sessionMessage keep the last
     * entry of the "session" array.
     */
    String status_message ="" ,sessionStatus="", sessionMessage="";

    /**
     * Placeholder texts, each shown in place of its RecyclerView when the matching list has no
     * items.
     */
    private TextView empty_upcoming,empty_sports,empty_promo,empty_notice;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflated with a null parent, so the layout_ attributes on the layout's root element are
        // not applied by a container.
        View view = inflater.inflate(R.layout.frag_main, null);
        // Captured once and reused by the adapters, the Glide loads and the async task;
        // onPostExecute casts context to Activity, and later to MainActivity.
        context = getContext();
        activty=getActivity();
        getActivity().setTitle("Welcome");

        // The result only chooses which toast is shown; the screen loads the same way whether or
        // not the permissions were granted.
        if (PermissionHandler.getAllNeededPermission(activty, 1) ) {
            Toast.makeText(context,"Permission Grant Received",Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(context,"Please grant permission manually",Toast.LENGTH_SHORT).show();
        }

        Log.d("Test","Fragment Main");

        // initDB must run before getUserDetails because the query uses mydb. Both must run before
        // the photo check further down, which reads userCoverPhoto.
        initDB();
        getUserDetails();

        btn_event_more = (Button) view.findViewById(R.id.frag_btn_upcoming_more);
        btn_sport_more = (Button) view.findViewById(R.id.frag_btn_sport_act_more);
        btn_promo_more = (Button) view.findViewById(R.id.frag_btn_promo_more);
        btn_notice_more = (Button) view.findViewById(R.id.frag_btn_notice_more);

        empty_upcoming = (TextView) view.findViewById(R.id.empty_upcoming);
        empty_sports = (TextView) view.findViewById(R.id.empty_sports);
        empty_promo = (TextView) view.findViewById(R.id.empty_promo);
        empty_notice = (TextView) view.findViewById(R.id.empty_notice);

        // Each of the first three More buttons sends the id of the category at a fixed position in
        // categoryList: 0 here, 1 for sports and 2 for promotions. With only two categories
        // loaded, for example, the promotions button returns without doing anything.
        btn_event_more.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Nothing to open before the categories have loaded.
                if (categoryList.size() <= 0) return;
                Intent intent = new Intent(getActivity(), ActivityMoreList.class);
                thiscatid = categoryList.get(0).catid;
                intent.putExtra("catID",thiscatid);
                startActivity(intent);
            }
        });

        btn_sport_more.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Nothing to open before the categories have loaded.
                if (categoryList.size() <= 1) return;
                Intent intent = new Intent(getActivity(), ActivityMoreList.class);
                thiscatid = categoryList.get(1).catid;
                intent.putExtra("catID",thiscatid);
                startActivity(intent);
            }
        });

        btn_promo_more.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                // Nothing to open before the categories have loaded.
                if (categoryList.size() <= 2) return;
                Intent intent = new Intent(getActivity(), ActivityMoreList.class);
                thiscatid = categoryList.get(2).catid;
                intent.putExtra("catID",thiscatid);
                startActivity(intent);
            }
        });

        btn_notice_more.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                Intent intent = new Intent(getActivity(), ActivityMoreList.class);
                // The notices button sends the literal id "4" instead of a list position, so it
                // works even before any categories have loaded.
                intent.putExtra("catID","4");
                startActivity(intent);
            }
        });

        // Each section pairs its list with an adapter and a horizontal, non-reversed
        // LinearLayoutManager. Every RecyclerView gets its own manager because one
        // LinearLayoutManager cannot be attached to two RecyclerViews.
        upcomingLists = new ArrayList<CustomArrayList>();
        upcomingRecyclerView = (RecyclerView) view.findViewById(R.id.frag_upcoming);
        upcomingAdapter_2 = new upcomingAdapter(upcomingLists);
        LinearLayoutManager horizontalLayout
                = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        upcomingRecyclerView.setLayoutManager(horizontalLayout);
        upcomingRecyclerView.setAdapter(upcomingAdapter_2);

        sportLists = new ArrayList<CustomArrayList>();
        sportRecyclerView = (RecyclerView) view.findViewById(R.id.frag_sport_act);
        sportAdapter_2 = new sportAdapter(sportLists);
        LinearLayoutManager horizontalLayout2
                = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        sportRecyclerView.setLayoutManager(horizontalLayout2);
        sportRecyclerView.setAdapter(sportAdapter_2);

        promoLists = new ArrayList<CustomArrayList>();
        promoRecyclerView = (RecyclerView) view.findViewById(R.id.frag_promo);
        promoAdapter_2 = new promoAdapter(promoLists);
        LinearLayoutManager horizontalLayout3
                = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        promoRecyclerView.setLayoutManager(horizontalLayout3);
        promoRecyclerView.setAdapter(promoAdapter_2);

        noticeLists = new ArrayList<CustomArrayList>();
        noticeRecyclerView = (RecyclerView) view.findViewById(R.id.frag_club_notice);
        noticeAdapter_2 = new noticeAdapter(noticeLists);
        LinearLayoutManager horizontalLayout4
                = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        noticeRecyclerView.setLayoutManager(horizontalLayout4);
        noticeRecyclerView.setAdapter(noticeAdapter_2);

        // Created after the button listeners were set. The listeners read the field when clicked,
        // not when created, so they see this list.
        categoryList = new ArrayList<catArraylist>();

        userfullnamelbl = (TextView) view.findViewById(R.id.member_name);
        userfullnamelbl.setText(userFullname);

        userPP = (ImageView) view.findViewById(R.id.mem_pp);
        // An empty stored photo path shows the bundled default drawable. Otherwise the path is
        // appended to the url_photo string resource to form the image address.
        if(userCoverPhoto.equals("")) {
            GlideApp.with(context).load(R.drawable.boy).centerInside().into(userPP);
        }
        else {
            String imageUrl = getString(R.string.url_photo)+userCoverPhoto;
            Log.d("user profile photo", " Image Url : " + imageUrl);
            GlideApp.with(context).load(imageUrl).fitCenter().centerInside().into(userPP);
        }

        return view;
    }

    /**
     * Relaxes the StrictMode thread policy for the calling thread with permitAll, so the database
     * work done here on the main thread is not flagged. It then opens the private "sarawakclub_db"
     * file, creating it if it does not exist.
     */
    private void initDB() {
        //Init MyDB to get value
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mydb = context.openOrCreateDatabase("sarawakclub_db",Context.MODE_PRIVATE,null);
    }

    private void getUserDetails() {

        // Reads every row but uses only the first, through moveToFirst. With no rows, all user
        // fields keep their earlier values, which are null on first creation.
        Cursor cursor = mydb.rawQuery("SELECT * FROM mst_user_setting",null);
        Log.d("SarawakClubMain", "get user info from database");

        if( cursor != null && (cursor.getCount() > 0) ) {

            cursor.moveToFirst();

            userID =  cursor.getString(cursor.getColumnIndex("user_id"));
            userSession = cursor.getString(cursor.getColumnIndex("session_id"));
            userName = cursor.getString(cursor.getColumnIndex("user_name"));
            userLoginStatus = cursor.getString(cursor.getColumnIndex("user_is_login"));
            userFullname = cursor.getString(cursor.getColumnIndex("user_fullname"));
            userCoverPhoto = cursor.getString(cursor.getColumnIndex("user_cover_url"));

            Log.d("SarawakClubMain", "get user fullname : "+ userFullname);
        }
        // The cursor is closed whether or not it returned rows.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Runs on the AsyncTask worker thread. It only fetches and checks the payload, and
     * initializeView later builds the lists from jsonStr on the main thread. onPreExecute clears
     * them first; noticeLists is not cleared.
     */
    private void getMainContent() {
        // The request address is two string resources, the fixed script path, and the user id and
        // session id as the "u" and "s" query parameters.
        String urlAddressLH = context.getString(R.string.url_address_lh)+context.getString(R.string.url_main_ver)+"private/retrieve_main.php?u="+userID+"&s="+userSession;

        // Any exception raised in this block ends in one of the catches below. That includes the
        // IllegalStateException that the fragment's getString in the log line throws when the
        // fragment is detached. The task then reports back only through status and status_message.
        try {
            // The session id is kept out of the log
            Log.d("SarawakClubMainUrl=",getString(R.string.url_address_lh)+getString(R.string.url_main_ver)+"private/retrieve_main.php");
            URL url = new URL(urlAddressLH);
            HttpURLConnection conn =  (HttpURLConnection) url.openConnection();

            // getInputStream sends a GET, the default method. For an error status such as 404 or
            // 500 it throws an IOException, which ends in the IOException catch with "Connection
            // Fail".
            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));

            Log.d("SarawakClubMain","Connected Server");
            StringBuilder strBuild = new StringBuilder();
            String line;

            // readLine strips line endings, so the lines are joined with nothing between them;
            // JSON does not depend on those newlines.
            while ( (line = bReader.readLine() ) != null) {
                strBuild.append(line);
            }

            String line1 = strBuild.toString();

            // Disconnecting before closing the stream is harmless here because the whole body has
            // already been copied into line1.
            conn.disconnect();
            iStream.close();
            strBuild.delete(0,strBuild.length());
            Log.d("SarawakClubMain", "Disconnected Server");

            JSONObject jObject = new JSONObject(line1);
            // Only the last element of "session" counts, because each pass overwrites both fields.
            // If the array is empty, the values from the previous load remain; on the first load
            // they are the initial empty strings.
            JSONArray sessionArray = jObject.getJSONArray("session");

            for( int j = 0; j < sessionArray.length(); j++) {

                JSONObject sessionObject =  sessionArray.getJSONObject(j);
                sessionStatus = sessionObject.getString("status");
                sessionMessage = sessionObject.getString("message");

            }

            // The comparison is exact and case-sensitive, so only "YES" counts as an accepted
            // session.
            if(sessionStatus.equals("YES")) {
                // getJSONArray and getString throw JSONException when a key is missing or has the
                // wrong type. A payload without "content", "category", any of the three section
                // arrays or a post "title" therefore ends in the generic catch, and jsonStr is
                // left unchanged.
                JSONArray contentArray = jObject.getJSONArray("content");
                JSONArray categoryArray = jObject.getJSONArray("category");
                
                for( int c = 0; c < categoryArray.length(); c++ ) {
                    JSONObject categoryObject = categoryArray.getJSONObject(c);
                    catIDStr = categoryObject.getString("id");
                    catNameStr = categoryObject.getString("name");
                }

                // "content" is an array of objects, each of which must hold all three section
                // arrays keyed by their display names.
                for (int i = 0; i < contentArray.length(); i++)
                {
                    JSONObject contentObject = contentArray.getJSONObject(i);
                    JSONArray typesArray = contentObject.getJSONArray("Upcoming Event");

                    for (int j = 0; j < typesArray.length(); j++)
                    {
                        JSONObject typesObject = typesArray.getJSONObject(j);
                        String title = typesObject.getString("title");
                    }

                    typesArray = contentObject.getJSONArray("Sports and Activities");

                    for (int j = 0; j < typesArray.length(); j++)
                    {
                        JSONObject typesObject = typesArray.getJSONObject(j);
                        String title = typesObject.getString("title");
                    }

                    typesArray = contentObject.getJSONArray("Promotion");

                    for (int j = 0; j < typesArray.length(); j++)
                    {
                        JSONObject typesObject = typesArray.getJSONObject(j);
                        String title = typesObject.getString("title");
                    }
                }

                // Set only after every check above has passed. initializeView also reads
                // "content", "date", "author", "cover_photo" and "id", which are not checked here.
                jsonStr = line1;

                is_login = true;
                status_message = "";
            }
            else {
                is_login = false;
                status_message = sessionMessage;
            }
            // True for both an accepted and a rejected session; it only records that the exchange
            // and the parse completed.
            status = true;

        }
        catch (MalformedURLException ex) {
            Log.e("SarawakClubMain","URL Malformed ", ex);
            ex.printStackTrace();

            status=false;
            status_message = "Connection Fail";
        }
        catch (ProtocolException e) {
            Log.e("SarawakClubMain","Protocal Exception ", e);
            e.printStackTrace();

            status=false;
            status_message = "Connection Fail";
        }
        catch (IOException ex) {
            Log.e("SarawakClubMain","IO Exception ", ex);
            ex.printStackTrace();

            status=false;
            status_message = "Connection Fail";
        }
        catch (Exception ex) {
            Log.e("SarawakClubMain","Exception ", ex);
            ex.printStackTrace();

            status=false;
            status_message = "Connection Fail";
        }
    }

    /**
     * Runs on the main thread from onPostExecute. It parses jsonStr a second time and reads the
     * full fields of each post. categoryList is refilled from each load.
     */
    private void initializeView() {
        JSONObject jObject;
        try {
            jObject = new JSONObject(jsonStr);
            JSONArray jArray = jObject.getJSONArray("content");
            JSONArray catArray = jObject.getJSONArray("category");

            // Cleared here so that repeated resumes do not append the categories again. The three
            // post lists are not cleared in this method and depend on onPreExecute having cleared
            // them.
            categoryList.clear();
            for(int l = 0; l < catArray.length(); l++) {
                JSONObject cat = catArray.getJSONObject(l);
                String catID = cat.getString("id");
                String catName = cat.getString("name");

                categoryList.add( new catArraylist(catID, catName) );
            }

            // Posts from every element of "content" are appended in order. Two content objects
            // with one upcoming event each, for example, give an upcoming list of two items.
            for (int i = 0; i < jArray.length(); i++)
            {
                JSONObject contJSONObject = jArray.getJSONObject(i);
                JSONArray typesArray = contJSONObject.getJSONArray("Upcoming Event");
                for (int j = 0; j < typesArray.length(); j++) {
                    JSONObject typesObject = typesArray.getJSONObject(j);
                    String title = typesObject.getString("title");
                    String content = typesObject.getString("content");
                    String datetime = typesObject.getString("date");
                    String author_id = typesObject.getString("author");
                    String cover_url = typesObject.getString("cover_photo");
                    String id = typesObject.getString("id");

                    // The constructor takes its arguments in the order id, title, content, date,
                    // author, cover path, which is not the order the fields are read from the
                    // JSON.
                    upcomingLists.add( new CustomArrayList(id,title,content,datetime,author_id,cover_url) );
                }

                typesArray = contJSONObject.getJSONArray("Sports and Activities");

                for (int j = 0; j < typesArray.length(); j++) {
                    JSONObject typesObject = typesArray.getJSONObject(j);
                    String title = typesObject.getString("title");
                    String content = typesObject.getString("content");
                    String datetime = typesObject.getString("date");
                    String author_id = typesObject.getString("author");
                    String cover_url = typesObject.getString("cover_photo");
                    String id = typesObject.getString("id");

                    sportLists.add( new CustomArrayList(id,title,content,datetime,author_id,cover_url) );
                }

                typesArray = contJSONObject.getJSONArray("Promotion");

                for (int j = 0; j < typesArray.length(); j++) {
                    JSONObject typesObject = typesArray.getJSONObject(j);
                    String title = typesObject.getString("title");
                    String content = typesObject.getString("content");
                    String datetime = typesObject.getString("date");
                    String author_id = typesObject.getString("author");
                    String cover_url = typesObject.getString("cover_photo");
                    String id = typesObject.getString("id");

                    promoLists.add( new CustomArrayList(id,title,content,datetime,author_id,cover_url) );
                }
            }
        } catch (JSONException e) {
            Log.e("SarawakClubMain","Error: "+e);
        }

        // Both views are set on every pass, in either direction, because the same views are reused
        // across reloads and a section can switch between empty and filled.
        if(upcomingLists.isEmpty()) {
            upcomingRecyclerView.setVisibility(View.GONE);
            empty_upcoming.setVisibility(View.VISIBLE);
        }
        else {
            upcomingRecyclerView.setVisibility(View.VISIBLE);
            empty_upcoming.setVisibility(View.GONE);
        }

        if(sportLists.isEmpty()) {
            sportRecyclerView.setVisibility(View.GONE);
            empty_sports.setVisibility(View.VISIBLE);
        }
        else {
            sportRecyclerView.setVisibility(View.VISIBLE);
            empty_sports.setVisibility(View.GONE);
        }

        if(promoLists.isEmpty()) {
            promoRecyclerView.setVisibility(View.GONE);
            empty_promo.setVisibility(View.VISIBLE);
        }
        else {
            promoRecyclerView.setVisibility(View.VISIBLE);
            empty_promo.setVisibility(View.GONE);
        }

        if(noticeLists.isEmpty()) {
            noticeRecyclerView.setVisibility(View.GONE);
            empty_notice.setVisibility(View.VISIBLE);
        }
        else {
            noticeRecyclerView.setVisibility(View.VISIBLE);
            empty_notice.setVisibility(View.GONE);
        }

        // The lists were changed in place, so each adapter is told to rebind all of its items.
        upcomingAdapter_2.notifyDataSetChanged();
        sportAdapter_2.notifyDataSetChanged();
        promoAdapter_2.notifyDataSetChanged();
        noticeAdapter_2.notifyDataSetChanged();
    }

    /**
     * One post as shown in a section list, holding id, title, body text, date string, author id
     * and cover image path. The id is also passed to the superclass constructor, and getId and
     * setId are overridden to use this class's own id field.
     */
    private class CustomArrayList extends Arraylist  {

        String id,title,content,datetime,author,cover_url;

        public CustomArrayList(String uID, String name, String content, String datetime, String author, String cover_url) {
            super(uID);
            this.id = uID;
            this.title = name;
            this.content = content;
            this.datetime = datetime;
            this.author = author;
            this.cover_url = cover_url;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getDatetime() {
            return datetime;
        }

        public void setDatetime(String datetime) {
            this.datetime = datetime;
        }

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public String getCover_url() {
            return cover_url;
        }

        public void setCover_url(String cover_url) {
            this.cover_url = cover_url;
        }
    }

    /**
     * One category as an id and a name, kept in server order; the More buttons read catid
     * directly.
     */
    private class catArraylist extends Arraylist  {

        String catid, catname;

        public catArraylist(String catid, String catname) {
            super(catid);
            this.catid = catid;
            this.catname = catname;
        }

        public String getCatid() {
            return catid;
        }

        public void setCatid(String catid) {
            this.catid = catid;
        }

        public String getCatname() {
            return catname;
        }

        public void setCatname(String catname) {
            this.catname = catname;
        }
    }

    /**
     * Shows only each promotion's cover image; the title is used only as an extra when the item is
     * clicked.
     */
    public class promoAdapter extends RecyclerView.Adapter<promoAdapter.MyViewHolder> {

        private ArrayList<CustomArrayList> dataSet;

        public class MyViewHolder extends RecyclerView.ViewHolder {

            TextView eventName;
            ImageView eventImg;

            public MyViewHolder(View itemView) {
                super(itemView);

                eventImg = (ImageView) itemView.findViewById(R.id.promo_image);

                // Clips the image to its view's outline, so a shaped background also shapes the
                // picture.
                eventImg.setClipToOutline(true);

                // The position is read when the click happens, not when the item is bound, so the
                // item that opens matches the list's current contents. ActivityEventDetails
                // receives the title as "_name" and the id as "_id".
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, ActivityEventDetails.class);
                        i.putExtra("_name",dataSet.get(getAdapterPosition()).getTitle());
                        i.putExtra("_id",dataSet.get(getAdapterPosition()).getId());
                        startActivity(i);
                    }
                });
            }
        }


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promo, parent, false);

            MyViewHolder myViewHolder = new MyViewHolder(view);
            return myViewHolder;
        }

        public promoAdapter(ArrayList<CustomArrayList> data) {
            this.dataSet = data;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int listPosition) {

            ImageView eventImg = holder.eventImg;

            // An empty cover path shows the bundled logo. Otherwise the path is appended to the
            // url_images resource, a different base from the url_photo resource used for the
            // member photo.
            if(dataSet.get(listPosition).getCover_url().equals("")) {
                GlideApp.with(context).load(R.drawable.logo).centerInside().into(eventImg);
            }
            else {
                String imageUrl = getString(R.string.url_images) + dataSet.get(listPosition).getCover_url();
                Log.d("SarawakClub", "Image Url : " + imageUrl);
                GlideApp.with(context).load(imageUrl).fitCenter().centerInside().into(eventImg);
            }
        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }
    }


    /**
     * Same pattern as promoAdapter, with the item_sportsact layout and the sport_image view.
     */
    public class sportAdapter extends RecyclerView.Adapter<sportAdapter.MyViewHolder> {

        private ArrayList<CustomArrayList> dataSet;

        public class MyViewHolder extends RecyclerView.ViewHolder {

            ImageView eventImg;

            public MyViewHolder(View itemView) {
                super(itemView);

                eventImg = (ImageView) itemView.findViewById(R.id.sport_image);

                eventImg.setClipToOutline(true);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, ActivityEventDetails.class);
                        i.putExtra("_name",dataSet.get(getAdapterPosition()).getTitle());
                        i.putExtra("_id",dataSet.get(getAdapterPosition()).getId());
                        startActivity(i);
                    }
                });
            }
        }


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sportsact, parent, false);

            MyViewHolder myViewHolder = new MyViewHolder(view);
            return myViewHolder;
        }

        public sportAdapter(ArrayList<CustomArrayList> data) {
            this.dataSet = data;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int listPosition) {

            ImageView eventImg = holder.eventImg;

            if(dataSet.get(listPosition).getCover_url().equals("")) {
                GlideApp.with(context).load(R.drawable.logo).centerInside().into(eventImg);
            }
            else {
                String imageUrl = getString(R.string.url_images) + dataSet.get(listPosition).getCover_url();
                Log.d("SarawakClub", "Image Url : " + imageUrl);
                GlideApp.with(context).load(imageUrl).fitCenter().centerInside().into(eventImg);
            }
        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }
    }

    /**
     * Shows each upcoming event's cover image, title and formatted date.
     */
    public class upcomingAdapter extends RecyclerView.Adapter<upcomingAdapter.MyViewHolder> {

        private ArrayList<CustomArrayList> dataSet;

        public class MyViewHolder extends RecyclerView.ViewHolder {

            TextView eventName;
            ImageView eventImg;
            TextView eventDate;

            public MyViewHolder(View itemView) {
                super(itemView);

                eventName = (TextView) itemView.findViewById(R.id.event_name);
                eventImg = (ImageView) itemView.findViewById(R.id.event_image);
                eventDate = (TextView) itemView.findViewById(R.id.event_date);

                eventImg.setClipToOutline(true);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, ActivityEventDetails.class);
                        i.putExtra("_name",dataSet.get(getAdapterPosition()).getTitle());
                        i.putExtra("_id",dataSet.get(getAdapterPosition()).getId());
                        startActivity(i);
                    }
                });
            }
        }


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event, parent, false);

            MyViewHolder myViewHolder = new MyViewHolder(view);
            return myViewHolder;
        }

        public upcomingAdapter(ArrayList<CustomArrayList> data) {
            this.dataSet = data;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int listPosition) {

            ImageView eventImg = holder.eventImg;
            TextView eventName = holder.eventName;
            TextView eventDate = holder.eventDate;

            // Stays null below API 26, and TextView.setText(null) then shows empty text.
            String strDate = null;
            String rawDate = dataSet.get(listPosition).getDatetime();

            LocalDate date=null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // LocalDate.parse accepts only the ISO year-month-day form. Any other text,
                // including a value with a time part, throws DateTimeParseException.
                date=LocalDate.parse(rawDate);
            }

            // Must stay under the same version check as the parse, because date is null
            // otherwise. "dd MMM yyyy" gives a two-digit day, a short month name in the device
            // locale and a four-digit year.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                strDate = date.format(DateTimeFormatter.ofPattern("dd MMM yyyy"));
            }

            String imageURL = dataSet.get(listPosition).getCover_url();

            eventName.setText(dataSet.get(listPosition).getTitle());
            eventDate.setText(strDate);

            if(imageURL.equals("")) {
                GlideApp.with(context).load(R.drawable.logo).centerInside().into(eventImg);
            }
            else {
                String imageUrl = getString(R.string.url_images) + dataSet.get(listPosition).getCover_url();
                Log.d("SarawakClub", "Image Url : " + imageUrl);
                GlideApp.with(context).load(imageUrl).fitCenter().centerInside().into(eventImg);
            }
        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }
    }

    /**
     * Same image binding as promoAdapter, with the item_clubnotice layout; each holder hides its
     * name text as soon as it is created.
     */
    public class noticeAdapter extends RecyclerView.Adapter<noticeAdapter.MyViewHolder> {

        private ArrayList<CustomArrayList> dataSet;

        public class MyViewHolder extends RecyclerView.ViewHolder {

            TextView eventName;
            ImageView eventImg;

            public MyViewHolder(View itemView) {
                super(itemView);

                eventName = (TextView) itemView.findViewById(R.id.notice_name);
                eventImg = (ImageView) itemView.findViewById(R.id.notice_image);

                eventImg.setClipToOutline(true);

                eventName.setVisibility(View.GONE);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, ActivityEventDetails.class);
                        i.putExtra("_name",dataSet.get(getAdapterPosition()).getTitle());
                        i.putExtra("_id",dataSet.get(getAdapterPosition()).getId());
                        startActivity(i);
                    }
                });
            }
        }


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_clubnotice, parent, false);

            MyViewHolder myViewHolder = new MyViewHolder(view);
            return myViewHolder;
        }

        public noticeAdapter(ArrayList<CustomArrayList> data) {
            this.dataSet = data;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int listPosition) {

            ImageView eventImg = holder.eventImg;

            if(dataSet.get(listPosition).getCover_url().equals("")) {
                GlideApp.with(context).load(R.drawable.logo).centerInside().into(eventImg);
            }
            else {
                String imageUrl = getString(R.string.url_images) + dataSet.get(listPosition).getCover_url();
                Log.d("SarawakClub", "Image Url : " + imageUrl);
                GlideApp.with(context).load(imageUrl).fitCenter().centerInside().into(eventImg);
            }
        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }
    }

    /**
     * An AsyncTask instance can be executed only once, so a new task starts on every resume. The
     * content reloads each time the fragment returns to the foreground, for example after coming
     * back from ActivityMoreList.
     */
    @Override
    public void onResume() {
        super.onResume();

        new retrieveMainContentAsync().execute();
    }

    /**
     * Closes the database once the fragment is destroyed; onPostExecute checks isAdded before
     * touching mydb for a fragment that has gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mydb.isOpen()) {
            mydb.close();
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground runs on a worker
     * thread. The outcome travels through the fragment's fields, not through the Void result.
     */
    private class retrieveMainContentAsync extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared on the UI thread, with the adapters told, before the reload fills them.
            upcomingLists.clear();
            sportLists.clear();
            promoLists.clear();
            upcomingAdapter_2.notifyDataSetChanged();
            sportAdapter_2.notifyDataSetChanged();
            promoAdapter_2.notifyDataSetChanged();

            // The dialog cannot be cancelled, so the user stays on this screen with the spinner
            // until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg) {
            // Returns null; getMainContent leaves its result in status, is_login, status_message
            // and jsonStr.
            getMainContent();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Dismissed before branching so that every outcome closes the dialog; a destroyed
            // screen has already lost the dialog's window.
            if (!((Activity) context).isDestroyed()) progressDialog.dismiss();
            // A page left while it loaded has lost its views, and its database is closed.
            if (!isAdded()) return;

            // Three outcomes follow. An accepted session builds the lists. A rejected session,
            // where status is true but is_login is false, logs the user out. A failed exchange
            // shows "Connection Fail".
            if (status) {
                if (is_login) {
                    initializeView();
                }
                else {
                    Toast toast = Toast.makeText(context, status_message+". Logging Out...", Toast.LENGTH_SHORT);
                    toast.show();
                    // Deleting every row of mst_user_setting removes the stored user id and
                    // session, so getUserDetails finds no user afterwards.
                    mydb.execSQL("DELETE FROM mst_user_setting");

                    // new Handler() attaches to the main thread's Looper because onPostExecute
                    // runs there. The runnable casts context to MainActivity, so this path expects
                    // the fragment to be hosted in MainActivity.
                    new Handler().postDelayed(new Runnable() {
                        @Override public void run() {
                            Intent i = new Intent(context, ActivityCheckIn.class);
                            context.startActivity(i);
                            ((MainActivity) context).finish();
                        }
                    }, TIME_OUT);
                }
            }
            else {
                Toast toast = Toast.makeText(context, status_message, Toast.LENGTH_SHORT);
                toast.show();
            }

            super.onPostExecute(result);
        }
    }

}
