/*
 * Shows the signed-in user's reservations: the first one the server returns fills an "upcoming"
 * card, the rest fill a list, and a button opens a sheet of facility categories to start a new
 * booking. onCreateView opens the local SQLite database, reads the stored user id and session from
 * mst_user_setting, and wires the card views and the RecyclerView to the shared reservedList. Each
 * onResume runs retrieveReservedAsync, which fetches reservations and then categories over HTTP in
 * the background, passes results back through the fragment's fields, and then fills the views. If
 * the server reports the session as not valid, the stored user row is deleted and the app moves to
 * ActivityCheckIn.
 */
package com.jallevo.sarawakclub;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentReservation extends Fragment{
    private Activity activty;
    private Context context;
    private SQLiteDatabase mydb;
    private RecyclerView reservedRecycleView;
    /**
     * The adapter holds this same list by reference: retrieveReserved appends to it in the
     * background and onPreExecute clears it, so the adapter never needs a new list.
     */
    private ArrayList<reservedArray> reservedList;
    private reservedAdapter reservedAdapter;

    private String catIDStr, catNameStr;
    private TextView userfullnamelbl;
    /**
     * Filled in pairs by retrieveFaciCat, so index n of catTypeID is the id of the name at index n
     * of catTypeName; openDialog shows the names and looks up the id by the clicked position.
     */
    private ArrayList<String> catTypeID;
    private ArrayList<String> catTypeName;

    private BottomSheetDialog bottomSheetDialog;
    private String selectedFacilityCatID, selectedFacilityCatName;

    /**
     * Outcome of the last fetch that ran: status is false when the request or parsing threw, and
     * is_login is false when the server's session status was not YES. retrieveFaciCat runs after
     * retrieveReserved and writes the same fields, so when it runs, onPostExecute sees its
     * outcome.
     */
    boolean status = false, is_login = false;
    /**
     * The whole reservation array from the last fetch with a valid session, first entry included;
     * onPostExecute checks its length to choose between the upcoming card and the empty view.
     */
    JSONArray reservationArray;
    String status_message = "", sessionStatus = "", sessionMessage = "";
    private String jsonStr, userFullname, userDOB, userEmail,
            userMobile, userNation, userLoginMessage, userGender,
            userCoverPhoto, userStatus, userName, userLoginStatus,
            userID, userSession;

    Button bookNew;
    TextView emptyView;

    TextView latest_fac_name,latest_date,latest_subfac_name,latest_res_status,
            latest_time;
    ImageView latest_fac_cover;
    /**
     * Copied from the first reservation entry on the worker thread so that onPostExecute can set
     * the upcoming card on the UI thread.
     */
    String f_fac_name, f_subface_name, f_date, f_stime,f_etime, f_fac_cover,
            f_res_status;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_reserve, null);
        context = getContext();
        getActivity().setTitle("Reservation");

        Log.d("Test", "Fragment Reservation");
        //Database
        initDB();

        bookNew = view.findViewById(R.id.book_new_button);

        // Needs initDB to have run first, since it queries mydb, and it finishes before onResume
        // starts the fetches that put userID and userSession into their URLs.
        getUserDetails();

        emptyView = view.findViewById(R.id.empty_resv);
        latest_fac_cover = view.findViewById(R.id.fac_cover_upcoming);
        latest_fac_name = view.findViewById(R.id.fac_name_upcoming);
        latest_date = view.findViewById(R.id.date_upcoming);
        latest_time = view.findViewById(R.id.time_upcoming);
        latest_subfac_name = view.findViewById(R.id.subfac_upcoming);
        latest_res_status = view.findViewById(R.id.status_upcoming);

        //Reservation Recycle View
        reservedList = new ArrayList<>();
        reservedRecycleView = view.findViewById(R.id.frag_reservation_type);
        reservedAdapter = new reservedAdapter(reservedList);
        RecyclerView.LayoutManager verticalLayoutManager = new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false);
        reservedRecycleView.setLayoutManager(verticalLayoutManager);
        reservedRecycleView.setAdapter(reservedAdapter);
        // Tells the RecyclerView that adapter changes do not change its own size, so it does not
        // re-measure itself on each update.
        reservedRecycleView.setHasFixedSize(true);


        return view;
    }

    private void initDB(){
        // permitAll lifts StrictMode checks on this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // A view made again must not leave the handle of the last one open.
        if (mydb != null && mydb.isOpen()) mydb.close();
        // MODE_PRIVATE limits the file to this app; the same database holds mst_user_setting,
        // which getUserDetails reads and the logout path empties.
        mydb = this.context.openOrCreateDatabase("sarawakclub_db", Context.MODE_PRIVATE, null);
    }

    private void getUserDetails(){
        Cursor cur = mydb.rawQuery("SELECT * FROM mst_user_setting", null);
        // Only the first row is read. With no rows or a null cursor the user fields keep whatever
        // they held before, and the request URLs are built from those values.
        if(cur!=null && (cur.getCount() > 0))
        {
            cur.moveToFirst();
            userID = cur.getString(cur.getColumnIndex("user_id"));
            userSession = cur.getString(cur.getColumnIndex("session_id"));
            userName = cur.getString(cur.getColumnIndex("user_name"));
            userLoginStatus = cur.getString(cur.getColumnIndex("user_is_login"));
            userFullname = cur.getString(cur.getColumnIndex("user_fullname"));
        }
        if (cur != null) {
            cur.close();
        }
    }

    /**
     * Attached to bookNew only after a run in which the category fetch succeeded, so the sheet
     * lists categories loaded by that run.
     */
    private View.OnClickListener bookNewReservation = new View.OnClickListener() {
        public void onClick(View v) {
            openDialog(v);
        }
    };

    private void openDialog(View view){
        Log.d("OPEN DIALOG","OPEN THE DIALOG");
        // Each click builds a fresh adapter and sheet over whatever catTypeName list exists at
        // that moment.
        ArrayAdapter list_adapter = new ArrayAdapter<String>(view.getContext(),
                android.R.layout.simple_list_item_1, android.R.id.text1, catTypeName);

        View v = this.getLayoutInflater().inflate(R.layout.bottomsheetlist, null);

        ListView facilitiesType = v.findViewById(R.id.bottom_sheet_listview);
        facilitiesType.setAdapter(list_adapter);

        TextView title = v.findViewById(R.id.list_header);
        title.setText("New Reservation");
        title.setTextSize(16);
        title.setPadding(15,15,15,15);

        bottomSheetDialog = new BottomSheetDialog(view.getContext());
        bottomSheetDialog.setContentView(v);
        bottomSheetDialog.show();

        facilitiesType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's position picks the matching id and name out of the two
                // category lists.
                selectedFacilityCatID = catTypeID.get(position).toString();
                selectedFacilityCatName = catTypeName.get(position).toString();

                bottomSheetDialog.dismiss();

                // ActivityReservationType receives the chosen category under the extras _catID and
                // _name.
                Intent i = new Intent(context, ActivityReservationType.class);
                i.putExtra("_catID", selectedFacilityCatID);
                i.putExtra("_name", selectedFacilityCatName);
                startActivity(i);
            }
        });

        bottomSheetDialog.show();
    }

    private void retrieveReserved(){
        // The request carries the user id and session id as the query values u and s; the host and
        // version prefix come from string resources.
        String requestUrl = context.getString(R.string.url_address_lh)+ context.getString(R.string.url_main_ver) + "private/retrieve_reservation.php?u="+ userID +"&s="+ userSession;

            // Catch order matters for compilation: MalformedURLException and ProtocolException are
            // IOException subclasses and must come before it, and Exception last also takes JSON
            // errors. Every branch gives the same result, status false with Connection Fail.
            try{
                // The session value is replaced with asterisks before logging, so only the rest of
                // the URL reaches the log.
                Log.d("Reserved"," url : "+requestUrl.replace("&s="+ userSession, "&s=***"));

                URL url = new URL(requestUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                InputStream iStream = conn.getInputStream();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));

                Log.d("SarawakClub", "Connected Server");

                StringBuilder strBuild = new StringBuilder();

                String line, output;
                // readLine drops line breaks, so the body is joined into one string without
                // newlines before JSON parsing.
                while ((line=bReader.readLine())!=null){
                    strBuild.append(line);
                }

                output = strBuild.toString();

                conn.disconnect();
                iStream.close();
                strBuild.delete(0, strBuild.length());

                Log.d("SarawakClub", "Disconnected Server");
                JSONObject jObject = new JSONObject(output);

                // Each entry overwrites sessionStatus and sessionMessage, so with several entries
                // the last one wins; with none, both keep what an earlier fetch left in them.
                JSONArray jArray2 = jObject.getJSONArray("session");
                for(int i=0; i<jArray2.length();i++){
                    JSONObject jObj2 = jArray2.getJSONObject(i);

                    sessionStatus = jObj2.getString("status");
                    sessionMessage = jObj2.getString("message");
                }

                // Only the exact string YES counts as a valid session; any other value, including
                // another letter case, leads to the logout branch in onPostExecute.
                if(sessionStatus.equals("YES")){
                    // The loop below starts at index 1, so with three entries only entries 1 and 2
                    // become list rows and entry 0 is left for the upcoming card.
                    JSONArray jArray = reservationArray = jObject.getJSONArray("reservation");

                    //First Item as Latest Reservation
                    for (int i =1;i<jArray.length(); i++){
                        JSONObject jObj = jArray.getJSONObject(i);

                        // Arguments follow the reservedArray constructor's order. A missing key
                        // makes getString throw, which the last catch turns into Connection Fail,
                        // and rows already added stay in the list.
                        reservedList.add(new reservedArray(jObj.getString("id"),jObj.getString("facility_name"),jObj.getString("facility_id"),jObj.getString("sub_facility_code"),
                                jObj.getString("sub_facility_name"),jObj.getString("date_start"),jObj.getString("time_start"),jObj.getString("date_end"),jObj.getString("time_end"),
                                jObj.getString("pax"),jObj.getString("remark"),jObj.getString("facility_img_url"),jObj.getString("status")));
                    }

                    // An empty "reservation" array has no first entry for the upcoming card.
                    if (jArray.length() > 0) {
                    JSONObject jObj2 = jArray.getJSONObject(0);
                    f_fac_name= jObj2.getString("facility_name");
                    f_subface_name= jObj2.getString("sub_facility_name");
                    f_date= jObj2.getString("date_start");
                    // Times stay as the server's strings here; onPostExecute parses them as
                    // HH:mm:ss.
                    f_stime= jObj2.getString("time_start");
                    f_etime= jObj2.getString("time_end");
                    f_fac_cover= jObj2.getString("facility_img_url");
                    f_res_status= jObj2.getString("status");
                    }

                    jsonStr = output;
                    is_login = true;
                    status_message = "";
                }
                else{
                    is_login = false;
                    status_message = sessionMessage;
                }
                // True whenever the response parsed, valid session or not; only a thrown exception
                // leaves it false.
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

    private void retrieveFaciCat(){
        // Both lists are replaced rather than cleared on each call, so a failed fetch leaves them
        // empty instead of holding earlier categories.
        catTypeID = new ArrayList<String>();
        catTypeName = new ArrayList<String>();

        String requestUrl = context.getString(R.string.url_address_lh)+ context.getString(R.string.url_main_ver) + "private/retrieve_fac_cats.php?u="+ userID+"&s="+ userSession;

        try{
            Log.d("RetrieveFacCategoryUrl=",requestUrl.replace("&s="+ userSession, "&s=***"));

            URL url = new URL(requestUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            InputStream iStream = conn.getInputStream();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));

            Log.d("SarawakClub", "Connected Server");

            StringBuilder strBuild = new StringBuilder();

            String line, output;
            while ((line=bReader.readLine())!=null){
                strBuild.append(line);
            }

            output = strBuild.toString();

            conn.disconnect();
            iStream.close();
            strBuild.delete(0, strBuild.length());

            Log.d("SarawakClub", "Disconnected Server");
            JSONObject jObject = new JSONObject(output);

            JSONArray jArray2 = jObject.getJSONArray("session");
            for(int i=0; i<jArray2.length();i++){
                JSONObject jObj2 = jArray2.getJSONObject(i);

                sessionStatus = jObj2.getString("status");
                sessionMessage = jObj2.getString("message");
            }

            if(sessionStatus.equals("YES")){
                JSONArray jArray = jObject.getJSONArray("facilities");
                // An empty facilities array leaves both lists empty, and the sheet then opens with
                // no rows.
                for(int i=0; i<jArray.length();i++){
                    JSONObject jObj = jArray.getJSONObject(i);

                    // catIDStr and catNameStr only feed the log line below; the lists read the
                    // values from jObj again.
                    catIDStr = jObj.getString("id");
                    catNameStr = jObj.getString("name");

                    Log.d("RetrieveFacCategory", "category id : "+catIDStr+" category name : "+catNameStr);
                    catTypeID.add(jObj.getString("id"));
                    catTypeName.add(jObj.getString("name"));

                }

                jsonStr = output;
                is_login = true;
                status_message = "";
            }
            else{
                is_login = false;
                status_message = sessionMessage;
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

    /**
     * Runs retrieveReserved, then retrieveFaciCat, off the main thread and applies their results
     * to the views in onPostExecute. It talks to the fetches only through the fragment's fields
     * (status, is_login, status_message, f_*).
     */
    private class retrieveReservedAsync extends AsyncTask<Void, Void, Void> {
        /**
         * Created and shown in onPreExecute and not cancelable, so the user waits until
         * onPostExecute dismisses it.
         */
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing first keeps repeated onResume calls from stacking duplicate rows. It is
            // done here on the UI thread, with the adapter told.
            reservedList.clear();
            reservedAdapter.notifyDataSetChanged();
            // Built on the fragment's context; onPostExecute later casts that same context to
            // Activity.
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading....");
            progressDialog.setMessage("Please Wait");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

        }

        // Background
        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread, so the blocking network reads of both fetches stay off the
            // UI thread.
            retrieveReserved();
            // Loads the category list that openDialog offers, after a good fetch with or without
            // reservations.
            if (status && is_login) {
                retrieveFaciCat();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A destroyed screen has already lost the dialog's window.
            if (!((Activity) context).isDestroyed()) progressDialog.dismiss();
            // A page left while it loaded has lost its views, and its database is closed.
            if (!isAdded()) return;

            // Three outcomes: status false shows the failure message, status true with is_login
            // false logs out, and both true fill the screen.
            if (status) {
                if(is_login){

                    // Until a run reaches this line, the button has no listener and tapping it
                    // does nothing.
                    bookNew.setOnClickListener(bookNewReservation);
                    // The whole array counts, so one reservation fills the upcoming card.
                    if(reservationArray.length()>0){
                        latest_fac_name.setText(f_fac_name);
                        latest_date.setText(f_date);
                        latest_subfac_name.setText(f_subface_name);
                        latest_res_status.setText(f_res_status);
                        // Only exactly CONFIRMED gets confirmcolor; every other status string gets
                        // cancelcolor.
                        if (f_res_status.equals("CONFIRMED")){

                            latest_res_status.setTextColor(getResources().getColor(R.color.confirmcolor));
                        }
                        else{
                            latest_res_status.setTextColor(getResources().getColor(R.color.cancelcolor));
                        }

                        // Server times are parsed as 24-hour HH:mm:ss and shown as h:mm a. If
                        // parsing throws, each Date keeps the current time it was created with.
                        final DateFormat inputFormatter1 = new SimpleDateFormat("HH:mm:ss");
                        Date start_time = new Date();
                        Date end_time = new Date();
                        try {
                            start_time = inputFormatter1.parse(String.valueOf(f_stime));
                            end_time = inputFormatter1.parse(String.valueOf(f_etime));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        final long expiremilis =60000;

                        // One minute is added to the end before display: time_start 09:00:00 with
                        // time_end 09:59:00 shows as 9:00 AM - 10:00 AM in an English locale.
                        end_time = new Date(end_time.getTime()+expiremilis);
                        final DateFormat outputFormatter1 = new SimpleDateFormat("h:mm a");
                        String sTime = outputFormatter1.format(start_time);
                        String eTime = outputFormatter1.format(end_time);

                        latest_time.setText(sTime + " - " + eTime);

                        String coverurl = f_fac_cover;

                        // An empty facility_img_url shows the app logo; any other value is
                        // appended as a path to the url_images_admin resource.
                        if(coverurl.equals("")){
                            GlideApp.with(context).load(R.drawable.logo).centerInside().into(latest_fac_cover);
                        }
                        else{
                            String imageUrl = getString(R.string.url_images_admin) + coverurl;
                            Log.d("Reserved","url : "+imageUrl);
                            // Glide library
                            GlideApp.with(context).load(imageUrl).fitCenter().centerInside().into(latest_fac_cover);
                        }

                        emptyView.setVisibility(View.INVISIBLE);
                        // The rows were added on the worker thread, so the adapter is told about
                        // them only now, on the UI thread.
                        reservedAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        // Reached when the reservation array is empty; onPreExecute already
                        // cleared the list, so only the empty view shows.
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
                else{//Session is Not Valid
                    Toast.makeText(context, status_message + ". Logging Out...", Toast.LENGTH_SHORT).show();
                    // With the stored user row deleted, the next getUserDetails finds no user.
                    mydb.execSQL("DELETE FROM mst_user_setting");

                    Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        public void run() {
                            Intent i = new Intent(context, ActivityCheckIn.class);
                            // CLEAR_TASK together with NEW_TASK starts ActivityCheckIn in a fresh
                            // task, removing this screen from the back stack.
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            startActivity(i);
                        }
                    };

                    // The 1000 ms delay leaves the toast on screen before ActivityCheckIn replaces
                    // the task.
                    handler.postDelayed(r, 1000);
                }
            }
            else{
                // An exception in either fetch lands here, with Connection Fail as the message.
                Toast.makeText(context, status_message, Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Binds reservedArray rows into item_reserve views, reading from the list it was given without
     * changing it.
     */
    public class reservedAdapter extends RecyclerView.Adapter<reservedAdapter.ViewHolder> {
        private ArrayList<reservedArray> items;

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reserve, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            reservedArray item = items.get(position);

            TextView Name = holder.facname;
            TextView Date1 = holder.datestart;
            TextView TimeHour = holder.time;
            TextView SubFac = holder.subfacname;
            ImageView Cover = holder.imagecover;
            TextView rstatus = holder.resstatus;

            Name.setText(item.getFac_name());
            Date1.setText(item.getDatestart());
            SubFac.setText(item.getSub_fac_name());
            rstatus.setText(item.getResstatus());
            // Status colouring, time formatting and cover loading follow the same rules as the
            // upcoming card in onPostExecute.
            if (item.getResstatus().equals("CONFIRMED")){

                rstatus.setTextColor(getResources().getColor(R.color.confirmcolor));
            }
            else{
                rstatus.setTextColor(getResources().getColor(R.color.cancelcolor));
            }

            final DateFormat inputFormatter1 = new SimpleDateFormat("HH:mm:ss");
            Date start_time = new Date();
            Date end_time = new Date();
            try {
                start_time = inputFormatter1.parse(String.valueOf(item.getTimestart()));
                end_time = inputFormatter1.parse(String.valueOf(item.getTimeend()));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            final long expiremilis =60000;

            // As on the upcoming card, the end shows one minute later than stored: a time_end of
            // 14:29:00 becomes 2:30 PM.
            end_time = new Date(end_time.getTime()+expiremilis);
            final DateFormat outputFormatter1 = new SimpleDateFormat("h:mm a");
            String sTime = outputFormatter1.format(start_time);
            String eTime = outputFormatter1.format(end_time);

            TimeHour.setText(sTime + " - " + eTime);

            String imageURL = item.getImgcoverurl();

            // Each bind starts a Glide load into a possibly recycled ImageView; Glide replaces any
            // load still pending on that view.
            if(imageURL.equals("")){
                GlideApp.with(context).load(R.drawable.logo).centerInside().into(Cover);
            }
            else{
                String imageUrl = getString(R.string.url_images_admin) + imageURL;
                // Glide library
                GlideApp.with(context).load(imageUrl).fitCenter().centerInside().into(Cover);
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows, so the adapter can exist before any data does.
            if(items != null){
                return items.size();
            }
            return 0;
        }

        public reservedAdapter(ArrayList<reservedArray> items) {
            this.items = items;
        }

        /**
         * Field initializers run after super(view) has set itemView, so these findViewById lookups
         * search the inflated row.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{
            TextView facname = itemView.findViewById(R.id.reserved_name);
            TextView datestart = itemView.findViewById(R.id.reserved_date);
            TextView time = itemView.findViewById(R.id.reserved_time);
            TextView subfacname = itemView.findViewById(R.id.reserved_sub_fac);
            ImageView imagecover = itemView.findViewById(R.id.reserved_cover);
            /**
             * In this declaration only resstatus has an initializer; nopax and remarks stay null.
             */
            TextView nopax, remarks, resstatus = itemView.findViewById(R.id.reserved_status);

            public ViewHolder(View view) {
                super(view);
            }
        }
    }

    /**
     * Holds one reservation's values as the raw JSON strings; times and image paths are turned
     * into display form only when a row is bound.
     */
    private class reservedArray extends ArrayList{
        private String reservationid, fac_name, fac_id, sub_fac_code, sub_fac_name, datestart, timestart, dateend, timeend, nopax,
                remarks, resstatus;

        public String getReservationid() {
            return reservationid;
        }

        public void setReservationid(String reservationid) {
            this.reservationid = reservationid;
        }

        public String getFac_name() {
            return fac_name;
        }

        public void setFac_name(String fac_name) {
            this.fac_name = fac_name;
        }

        public String getFac_id() {
            return fac_id;
        }

        public void setFac_id(String fac_id) {
            this.fac_id = fac_id;
        }

        public String getSub_fac_code() {
            return sub_fac_code;
        }

        public void setSub_fac_code(String sub_fac_code) {
            this.sub_fac_code = sub_fac_code;
        }

        public String getSub_fac_name() {
            return sub_fac_name;
        }

        public void setSub_fac_name(String sub_fac_name) {
            this.sub_fac_name = sub_fac_name;
        }

        public String getDatestart() {
            return datestart;
        }

        public void setDatestart(String datestart) {
            this.datestart = datestart;
        }

        public String getTimestart() {
            return timestart;
        }

        public void setTimestart(String timestart) {
            this.timestart = timestart;
        }

        public String getDateend() {
            return dateend;
        }

        public void setDateend(String dateend) {
            this.dateend = dateend;
        }

        public String getTimeend() {
            return timeend;
        }

        public void setTimeend(String timeend) {
            this.timeend = timeend;
        }

        public String getNopax() {
            return nopax;
        }

        public void setNopax(String nopax) {
            this.nopax = nopax;
        }

        public String getRemarks() {
            return remarks;
        }

        public void setRemarks(String remarks) {
            this.remarks = remarks;
        }

        public String getImgcoverurl() {
            return imgcoverurl;
        }

        public void setImgcoverurl(String imgcoverurl) {
            this.imgcoverurl = imgcoverurl;
        }

        public String getResstatus() {
            return resstatus;
        }

        public void setResstatus(String resstatus) {
            this.resstatus = resstatus;
        }

        private String imgcoverurl;

        /**
         * All thirteen parameters are Strings, so a call that swaps two of them still compiles;
         * the call in retrieveReserved must keep this exact order.
         */
        public reservedArray(String reservationid, String fac_name, String fac_id, String sub_fac_code, String sub_fac_name, String datestart
                , String timestart, String dateend, String timeend, String nopax, String remarks, String imgcoverurl, String resstatus){
            this.reservationid = reservationid;
            this.fac_name = fac_name;
            this.fac_id = fac_id;
            this.sub_fac_code = sub_fac_code;
            this.sub_fac_name = sub_fac_name;
            this.datestart = datestart;
            this.timestart = timestart;
            this.dateend = dateend;
            this.timeend = timeend;
            this.nopax = nopax;
            this.remarks = remarks;
            this.imgcoverurl = imgcoverurl;
            this.resstatus = resstatus;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // A new task runs on every resume, so coming back from ActivityReservationType reloads
        // both the card and the list.
        new retrieveReservedAsync().execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the handle opened in initDB, and only when it is still open.
        if(mydb.isOpen()){
            mydb.close();
        }
    }
}
