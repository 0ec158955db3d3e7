/*
 * Lets the user pick one continuous block of half-hour slots, from 07:00 to 23:00, for a facility
 * and date taken from the launching Intent, then passes that block to ActivitySelectSubFac.
 * onCreate builds a one-column RecyclerView whose VerticalAdapter toggles a row on each tap. A
 * long press hands control to DragSelectTouchListener and DragSelectionProcessor, which call back
 * into selectRange as the finger moves. Three pieces of selection state must agree: the adapter's
 * set of row positions, the static selected_time list of hour codes, and the static
 * selected_first_pos and selected_last_pos, which get_minMax recomputes after each change. The
 * Book button checks how many codes selected_time holds, then builds the next Intent from the two
 * end rows.
 */
package com.jallevo.sarawakclub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class ActivitySelectBookingTime extends AppCompatActivity {

    private DragSelectionProcessor mDragSelectionProcessor;
    /**
     * Simple mode is given to the processor when it is built, and again by
     * updateSelectionListener.
     */
    private DragSelectionProcessor.Mode mMode = DragSelectionProcessor.Mode.Simple;
    private DragSelectTouchListener mDragSelectTouchListener;
    /**
     * Slot rows built by initList. The adapter stores this same list object, so rows added after
     * the adapter exists are visible to it.
     */
    private ArrayList<hourLists> hourLists;
    private SQLiteDatabase mydb;
    Button bookNow;
    private RecyclerView hourRecycleView;
    private VerticalAdapter hourAdapter;
    Context context;
    Activity activity;
    EditText numberPaxInput, remarkInput;
    int hourgap;
    ImageView _cover;
    /**
     * Filled from the launching Intent's extras. An empty _coverPhoto makes the header show the
     * bundled logo.
     */
    String _selected_faccode, _selected_facname, _selected_e_time, _selected_date, _seleted_s_time, _coverPhoto, _selected_subname = "", _selected_subcode = "";
    private static ArrayList<selectedLists> selectedLists;
    /**
     * Holds the hour codes of the selected slots. It is static so the static adapter can change it
     * directly. Its size is the half-hour count that the Book button checks and sends as hour_gap.
     * onDestroy clears it because a static list outlives the activity.
     */
    static List<String> selected_time = new ArrayList<>();
    FloatingActionButton backButton;
    /**
     * Positions of the first and last selected rows, written by get_minMax. onBindViewHolder reads
     * them to draw the range borders, and computeBookingDetails reads them for the start and end
     * times.
     */
    static int selected_first_pos = 0, selected_last_pos = 0;
    static String selectedHrCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_booking_time);

        // Opens the database before the rest of setup. initDB also relaxes StrictMode for this
        // thread.
        initDB();
        context = this;
        activity = this;
        setTitle("Select Time");

        Bundle b2 = getIntent().getExtras();
        if (b2 != null) {
            _coverPhoto = b2.getString("_coverPhoto");
            _selected_facname = b2.getString("_selectedFacName");
            _selected_faccode = b2.getString("_selectedFacID");
            _selected_subname = b2.getString("_selectedSubName");
            _selected_subcode = b2.getString("_selectedSubID");
            _selected_date = b2.getString("_selectedDate");

            Log.d("NewReservationStep2",_selected_facname + " , " +  _selected_faccode + " , " + _selected_subname + " , " + _selected_subcode + " , " + _selected_date + " , " + _coverPhoto);
        }

        // Replaces the title set a few lines above, so this is the title that is shown.
        setTitle("Booking Info");

        TextView title = (TextView) findViewById(R.id.new_name);
        title.setText(_selected_facname);

        _cover = (ImageView) findViewById(R.id.new_cover);
        // An empty cover name loads the bundled logo. Any other name is appended to the admin
        // image base URL from resources and loaded with Glide.
        if(_coverPhoto.equals("")) {
            GlideApp.with(context).load(R.drawable.logo).centerInside().into(_cover);
        } else {
            String image = getString(R.string.url_images_admin) + _coverPhoto;
            GlideApp.with(context).load(image).fitCenter().centerInside().into(_cover);
        }


        hourLists = new ArrayList<>();

        hourRecycleView = (RecyclerView) findViewById(R.id.time_hour_lists);
        GridLayoutManager hourLayout = new GridLayoutManager(this, 1, LinearLayoutManager.VERTICAL, false);
        hourRecycleView.setLayoutManager(hourLayout);
        // The adapter is created while hourLists is still empty. It reads rows later through the
        // same list object, and it refreshes its size in getItemCount.
        hourAdapter = new VerticalAdapter(hourLists);
        hourRecycleView.setAdapter(hourAdapter);
        // A tap toggles one row. A long press starts drag selection at that row and returns true,
        // which consumes the long press so it is not also handled as a click.
        hourAdapter.setClickListener(new VerticalAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                hourAdapter.toggleSelection(position);
            }

            @Override
            public boolean onItemLongClick(View view, int position) {
                mDragSelectTouchListener.startDragSelection(position);
                return true;
            }
        });

        // Connects the drag processor to the adapter. Each dragged range goes to selectRange,
        // calledFromOnStart is ignored, and isSelected reads the adapter's current set.
        mDragSelectionProcessor = new DragSelectionProcessor(new DragSelectionProcessor.ISelectionHandler() {
            @Override
            public HashSet<Integer> getSelection() {
                return hourAdapter.getSelection();
            }

            @Override
            public boolean isSelected(int index) {
                return hourAdapter.getSelection().contains(index);
            }

            @Override
            public void updateSelection(int start, int end, boolean isSelected, boolean calledFromOnStart) {
                hourAdapter.selectRange(start, end, isSelected);
            }
        }).withMode(mMode);

        // The processor is attached first. The touch listener is then added to the RecyclerView so
        // it receives the gesture that follows startDragSelection.
        mDragSelectTouchListener = new DragSelectTouchListener().withSelectListener(mDragSelectionProcessor);
        updateSelectionListener();
        hourRecycleView.addOnItemTouchListener(mDragSelectTouchListener);

        // Rows are added after the adapter is attached. Layout happens after onCreate returns, so
        // the first bind already sees all 32 rows.
        initList();

        bookNow = (Button) findViewById(R.id.btn_booknow);
        bookNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each row is half an hour, so 2 to 6 codes means one to three hours. Any other
                // count shows a toast and keeps the user on this screen. For example, 5 codes (2.5
                // hours) passes the check.
                if (selected_time.size() == 0) {
                    Toast.makeText(getApplicationContext(),"Please select booking time", Toast.LENGTH_LONG).show();
                } else if (selected_time.size()== 1) {
                    Toast.makeText(getApplicationContext(),"Minimum selection an hour", Toast.LENGTH_LONG).show();
                } else if (selected_time.size() > 6) {
                    Toast.makeText(getApplicationContext(),"Maximum selection 3 hours", Toast.LENGTH_LONG).show();
                } else {
                    computeBookingDetails();
                }
            }
        });

        backButton = (FloatingActionButton) findViewById(R.id.close_view);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivitySelectBookingTime.this.onBackPressed();
            }
        });

    }

    /**
     * Copies the set into a list, sorts it ascending and returns the first element. A null or
     * empty set gives Integer.MAX_VALUE. Example: {5, 2, 9} gives 2.
     */
    public static Integer findMin(HashSet<Integer> list) {
        if (list == null || list.size() == 0) {
            return Integer.MAX_VALUE;
        }
        List<Integer> sortedlist = new ArrayList<>(list);
        Collections.sort(sortedlist);
        return sortedlist.get(0);
    }

    /**
     * Uses the same copy and sort but returns the last element. A null or empty set gives
     * Integer.MIN_VALUE. Example: {5, 2, 9} gives 9.
     */
    public static Integer findMax(HashSet<Integer> list) {
        if (list == null || list.size() == 0) {
            return Integer.MIN_VALUE;
        }
        List<Integer> sortedlist = new ArrayList<>(list);
        Collections.sort(sortedlist);
        return sortedlist.get(sortedlist.size() - 1);
    }

    /**
     * Builds the Intent from the two end rows and is reached only after the Book button's count
     * check. Example with rows 2 to 5 (08:00 to 10:00): _startTime is 08:00:00, _endTime is
     * 09:59:59, _sTime is 08:00:00, _eTime is 10:00:00, and hour_gap is 4. hour_gap counts
     * half-hour slots, not hours.
     */
    private void computeBookingDetails() {
        Log.d("NewReservationStep2",
                "Compute Booking Details : " + _selected_facname + " , " +  _selected_faccode + " , " + _selected_date + " , " + hourLists.get(selected_first_pos).getStarttime() + " , " +  hourLists.get(selected_last_pos).getEndtime() + " , " + _coverPhoto);
        Intent i = new Intent(context, ActivitySelectSubFac.class);
        i.putExtra("_selectedFacName", _selected_facname);
        i.putExtra("_selectedFacID", _selected_faccode);
        i.putExtra("_selectedDate", _selected_date);
        i.putExtra("_coverPhoto", _coverPhoto);
        i.putExtra("_startTime", hourLists.get(selected_first_pos).getStarttime());
        i.putExtra("_endTime", hourLists.get(selected_last_pos).getEndtime());
        i.putExtra("_sTime", hourLists.get(selected_first_pos).getStime());
        i.putExtra("_eTime", hourLists.get(selected_last_pos).getEtime());
        i.putExtra("hour_gap", selected_time.size());
        Log.d("NewReservationStep2", "Compute Booking Details : "  +  hourLists.get(selected_first_pos).getStime() + " , " +  hourLists.get(selected_last_pos).getEtime() + " , " + selected_time.size());
        startActivity(i);
    }

    /**
     * Re-applies mMode to the processor. This matters only when mMode has been changed.
     */
    private void updateSelectionListener() {
        mDragSelectionProcessor.withMode(mMode);
    }

    /**
     * permitAll lets this thread do disk and network work without StrictMode penalties. The
     * app-private database is created on first open and closed in onDestroy.
     */
    private void initDB(){
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mydb = this.openOrCreateDatabase("sarawakclub_db", MODE_PRIVATE, null);
    }

    /**
     * Rebuilds the fixed half-hour rows from 07:00 to 23:00, clearing first so repeat calls do not
     * duplicate them. Each row holds: a display id, a label, the hour code kept in selected_time,
     * an inclusive start and end (the end falls on :59), and the boundary times used for display
     * and for _sTime and _eTime.
     */
    public void initList() {

        hourLists.clear();
        hourLists.add(new hourLists("1", "07:00 - 07:30" , "0700_0730", "07:00:00", "07:29:59", "07:00:00", "07:30:00"));
        hourLists.add(new hourLists("2", "07:30 - 08:00", "0730_0800" , "07:30:00", "07:59:59", "07:30:00", "08:00:00"));
        hourLists.add(new hourLists("3", "08:00 - 08:30", "0800_0830" , "08:00:00", "08:29:59", "08:00:00", "08:30:00"));
        hourLists.add(new hourLists("4", "08:30 - 09:00", "0830_0900" , "08:30:00", "08:59:59", "08:30:00", "09:00:00"));
        hourLists.add(new hourLists("5", "09:00 - 09:30", "0900_0930" , "09:00:00", "09:29:59", "09:00:00", "09:30:00"));
        hourLists.add(new hourLists("6", "09:30 - 10:00", "0930_1000" , "09:30:00", "09:59:59", "09:30:00", "10:00:00"));
        hourLists.add(new hourLists("7", "10:00 - 10:30", "1000_1030" , "10:00:00", "10:29:59", "10:00:00", "10:30:00"));
        hourLists.add(new hourLists("8", "10:30 - 11:00", "1030_1100" , "10:30:00", "10:59:59", "10:30:00", "11:00:00"));
        hourLists.add(new hourLists("9", "11:00 - 11:30", "1100_1130" , "11:00:00", "11:29:59", "11:00:00", "11:30:00"));
        hourLists.add(new hourLists("10", "11:30 - 12:00", "1130_1200" , "11:30:00", "11:59:59", "11:30:00", "12:00:00"));
        hourLists.add(new hourLists("11", "12:00 - 12:30", "1200_1230" , "12:00:00", "12:29:59", "12:00:00", "12:30:00"));
        hourLists.add(new hourLists("12", "12:30 - 13:00", "1230_1300" , "12:30:00", "12:59:59", "12:30:00", "13:00:00"));
        hourLists.add(new hourLists("13", "13:00 - 13:30", "1300_1330" , "13:00:00", "13:29:59", "13:00:00", "13:30:00"));
        hourLists.add(new hourLists("14", "13:30 - 14:00", "1330_1400" , "13:30:00", "13:59:59", "13:30:00", "14:00:00"));
        hourLists.add(new hourLists("15", "14:00 - 14:30", "1400_1430" , "14:00:00", "14:29:59", "14:00:00", "14:30:00"));
        hourLists.add(new hourLists("16", "14:30 - 15:00", "1430_1500" , "14:30:00", "14:59:59", "14:30:00", "15:00:00"));
        hourLists.add(new hourLists("17", "15:00 - 15:30", "1500_1530" , "15:00:00", "15:29:59", "15:00:00", "15:30:00"));
        hourLists.add(new hourLists("18", "15:30 - 16:00", "1530_1600" , "15:30:00", "15:59:59", "15:30:00", "16:00:00"));
        hourLists.add(new hourLists("19", "16:00 - 16:30", "1600_1630" , "16:00:00", "16:29:59", "16:00:00", "16:30:00"));
        hourLists.add(new hourLists("20", "16:30 - 17:00", "1630_1700" , "16:30:00", "16:59:59", "16:30:00", "17:00:00"));
        hourLists.add(new hourLists("21", "17:00 - 17:30", "1700_1730" , "17:00:00", "17:29:59", "17:00:00", "17:30:00"));
        hourLists.add(new hourLists("22", "17:30 - 18:00", "1730_1800" , "17:30:00", "17:59:59", "17:30:00", "18:00:00"));
        hourLists.add(new hourLists("23", "18:00 - 18:30", "1800_1830" , "18:00:00", "18:29:59", "18:00:00", "18:30:00"));
        hourLists.add(new hourLists("24", "18:30 - 19:00", "1830_1900" , "18:30:00", "18:59:59", "18:30:00", "19:00:00"));
        hourLists.add(new hourLists("25", "19:00 - 19:30", "1900_1930" , "19:00:00", "19:29:59", "19:00:00", "19:30:00"));
        hourLists.add(new hourLists("26", "19:30 - 20:00", "1930_2000" , "19:30:00", "19:59:59", "19:30:00", "20:00:00"));
        hourLists.add(new hourLists("27", "20:00 - 20:30", "2000_2030" , "20:00:00", "20:29:59", "20:00:00", "20:30:00"));
        hourLists.add(new hourLists("28", "20:30 - 21:00", "2030_2100" , "20:30:00", "20:59:59", "20:30:00", "21:00:00"));
        hourLists.add(new hourLists("29", "21:00 - 21:30", "2100_2130" , "21:00:00", "21:29:59", "21:00:00", "21:30:00"));
        hourLists.add(new hourLists("30", "21:30 - 22:00", "2130_2200" , "21:30:00", "21:59:59", "21:30:00", "22:00:00"));
        hourLists.add(new hourLists("31", "22:00 - 22:30", "2200_2230" , "22:00:00", "22:29:59", "22:00:00", "22:30:00"));
        hourLists.add(new hourLists("32", "22:30 - 23:00", "2230_2300", "22:30:00", "22:59:59", "22:30:00", "23:00:00"));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        this.finish();

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (mydb.isOpen()) {
            mydb.close();
        }

        selected_time.clear();

        super.onDestroy();
    }



    /**
     * Adapter for the slot rows. It is static, so it works directly on the activity's static
     * selection fields. It keeps positions in mSelected and hour codes in selected_time in step.
     */
    public static class VerticalAdapter extends RecyclerView.Adapter<VerticalAdapter.MyViewHolder> {
        public interface ItemClickListener {
            void onItemClick(View view, int position);

            boolean onItemLongClick(View view, int position);
        }

        private ArrayList<hourLists> dataSet;
        private Context mContext;
        /**
         * Bounds the loops in get_minMax and selectAll. It is zero at construction because the
         * list is empty then, and getItemCount sets it to the real size.
         */
        private int mDataSize;
        /**
         * Positions of the selected rows. get_minMax replaces this object on every call.
         */
        private HashSet<Integer> mSelected;
        private ItemClickListener mClickListener;
        private HashSet<Integer> mSelected2;

        /**
         * Holds one row's views and forwards taps and long presses to the listener, using the
         * row's current adapter position.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            TextView iD;
            TextView startT;
            TextView endT;
            View view_top;
            View view_bottom;


            public MyViewHolder(View itemView) {
                super(itemView);

                this.iD = (TextView) itemView.findViewById(R.id.hour_id);
                this.startT = (TextView) itemView.findViewById(R.id.from_start_time);
                this.endT = (TextView) itemView.findViewById(R.id.to_end_time);
                this.view_top = itemView.findViewById(R.id.top_border);
                this.view_bottom = itemView.findViewById(R.id.bottom_border);

                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.onItemClick(v, getAdapterPosition());
                }
            }

            @Override
            public boolean onLongClick(View v) {
                if (mClickListener != null) {
                    return mClickListener.onItemLongClick(v, getAdapterPosition());
                }
                return false;
            }
        }

        public VerticalAdapter(ArrayList<hourLists> data) {
            this.dataSet = data;
            this.mDataSize = dataSet.size();
            mSelected = new HashSet<>();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_time_select, parent, false);

            MyViewHolder myViewHolder = new MyViewHolder(view);
            myViewHolder.view_top.setVisibility(View.INVISIBLE);
            myViewHolder.view_bottom.setVisibility(View.INVISIBLE);
            return myViewHolder;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            hourLists item = dataSet.get(position);
            TextView iD = holder.iD;
            TextView startT = holder.startT;
            TextView endT = holder.endT;

            DateFormat inputFormatter1 = new SimpleDateFormat("HH:mm:ss");
            Date start_time = new Date();
            Date end_time = new Date();
            try {
                start_time = inputFormatter1.parse(item.getStime());
                end_time = inputFormatter1.parse(item.getEtime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            DateFormat outputFormatter1 = new SimpleDateFormat("h:mm a");
            String sT = outputFormatter1.format(start_time);
            String eT = outputFormatter1.format(end_time);

            iD.setText(item.getId());
            startT.setText(sT);
            endT.setText("until " + eT);
            holder.view_top.setVisibility(View.INVISIBLE);
            holder.view_bottom.setVisibility(View.INVISIBLE);

            if (mSelected.contains(position)) {
                holder.itemView.setBackgroundResource(R.color.lightchampagne);

            } else {
                holder.itemView.setBackgroundColor(Color.WHITE);
            }

            // A top border on the first row and a bottom border on the last row frame the block. A
            // single selected row gets no border.
            if (mSelected.size() > 1) {
                if (selected_first_pos == position) {
                    holder.view_top.setVisibility(View.VISIBLE);
                }
                if (selected_last_pos == position) {
                    holder.view_bottom.setVisibility(View.VISIBLE);
                }
            }

        }

        @Override
        public int getItemCount() {
            // Keeps mDataSize current, since RecyclerView calls this before it binds rows.
            mDataSize = dataSet.size();

            return dataSet.size();
        }


        /**
         * Flips one row in both mSelected and selected_time, then get_minMax restores continuity.
         * Example: with {3} selected, tapping 6 adds 6, then 4 and 5 are filled in, giving four
         * codes. Tapping inner row 4 of {3,4,5,6} removes it, but get_minMax adds it back, so a
         * tap can drop only an end row.
         */
        public void toggleSelection(int pos) {
            if (mSelected.contains(pos)) {
                mSelected.remove(pos);
                remove_array_item(dataSet.get(pos).getHourcode());
                notifyItemChanged(pos);
                Log.d("NewReservationStep2","select remove click: " + dataSet.get(pos).getHourcode());

            } else {
                mSelected.add(pos);
                selected_time.add(dataSet.get(pos).getHourcode());
                notifyItemChanged(pos);
                Log.d("NewReservationStep2","select add click: " + dataSet.get(pos).getHourcode());
            }

            get_minMax(pos);
        }

        /**
         * Computes the lowest and highest selected positions with findMin and findMax. It logs
         * them when more than two rows are selected and changes no state.
         */
        public void findMinMax() {

            int minTime = findMin(mSelected);
            int maxTime = findMax(mSelected);
            if (mSelected.size() > 2) {
                Log.d("NewReservationStep2","min Int : " + minTime + " & max Int : " + maxTime);
            }
        }

        /**
         * Scans rows in order: the first selected row sets first_pos, and each later one
         * overwrites last_pos, so last_pos ends at the highest. Every unselected row between them
         * is then added along with its code. Example: {2, 5} gives first 2 and last 5, and adds
         * rows 3 and 4.
         */
        public void get_minMax(int pos) {

            // Swaps in a fresh copy of the set and empties the previous set object.
            mSelected2 = new HashSet<>();
            mSelected2.addAll(mSelected);
            mSelected.clear();
            mSelected = mSelected2;

            boolean first_meet = false;
            int first_pos = 0, last_pos = 0;

            if (mSelected.size() > 1) {
                for (int i=0; i<mDataSize; i++) {
                    if(mSelected.contains(i)) {

                        if (first_meet == false) {
                            first_pos = i;
                        } else {
                            last_pos = i;
                        }
                        first_meet = true;
                    }
                }

                selected_first_pos = first_pos;
                selected_last_pos = last_pos;

            } else {
                selected_first_pos = pos;
                selected_last_pos = pos;
            }

            Log.d("NewReservationStep2","First="+ first_pos + "");
            Log.d("NewReservationStep2","Last="+ last_pos + "");

            selected_first_pos = first_pos;
            selected_last_pos = last_pos;

            // Fill any gaps so the selection is one continuous range
            if (last_pos > first_pos) {
                for (int i=first_pos; i<=last_pos; i++) {
                    if(!mSelected.contains(i)) {
                        mSelected.add(i);
                        selected_time.add(dataSet.get(i).getHourcode());
                        notifyItemChanged(i);
                        Log.d("NewReservationStep2","add in-between time: " + dataSet.get(i).getHourcode());
                    }
                }
            }

            // A full refresh is needed because the border rows may have moved anywhere in the
            // list.
            notifyDataSetChanged();
        }

        /**
         * Builds a new list that leaves out every entry equal to the code, so duplicates are
         * removed too, then replaces the static list with it.
         */
        public void remove_array_item(String remove_item) {

            List<String> new_array_list = new ArrayList<>();

            for (String this_order_id : selected_time) {

                if (this_order_id.equals(remove_item)){

                } else {
                    new_array_list.add(this_order_id);
                }
            }

            selected_time.clear();
            selected_time = new_array_list;
        }

        /**
         * Changes only mSelected; selected_time and the range ends are left alone. Deselecting
         * redraws the row, but selecting does not.
         */
        public void select(int pos, boolean selected) {
            if (selected) {
                mSelected.add(pos);
            } else {
                mSelected.remove(pos);
                notifyItemChanged(pos);
            }
        }

        /**
         * Selecting adds the rows not yet selected and deselecting toggles through check_array;
         * get_minMax then fills any gaps and moves the ends to the rows still selected.
         */
        public void selectRange(int start, int end, boolean selected) {
            // get_minMax runs after every row, so the range ends and gap filling follow the drag
            // step by step.
            for (int i = start; i <= end; i++) {

                if (selected){
                    // A row that is already selected, or that get_minMax filled in, stays selected.
                    if (!mSelected.contains(i)) {
                        check_array(dataSet.get(i).getHourcode(), i);
                    }
                    get_minMax(i);
                    Log.d("NewReservationStep2","drag and add : " + dataSet.get(i).getHourcode());
                } else {
                    check_array(dataSet.get(i).getHourcode(), i);
                    get_minMax(i);
                    Log.d("NewReservationStep2", "drag and remove : " + dataSet.get(i).getHourcode());
                }
            }

            // The range notification covers the dragged rows. The full refresh also redraws
            // borders that may lie outside start..end.
            notifyItemRangeChanged(start, end - start + 1);
            notifyDataSetChanged();
        }

        /**
         * Clears positions only; selected_time and the range ends keep their values.
         */
        public void deselectAll() {
            mSelected.clear();
            notifyDataSetChanged();
        }

        /**
         * Marks positions 0 to mDataSize-1 without adding their hour codes to selected_time.
         */
        public void selectAll() {
            for (int i = 0; i < mDataSize; i++)
                mSelected.add(i);
            notifyDataSetChanged();
        }

        public int getCountSelected() {
            return mSelected.size();
        }

        /**
         * Returns the live set, not a copy. Because get_minMax replaces the set object, fetch it
         * again after any change rather than keeping an earlier result.
         */
        public HashSet<Integer> getSelection() {
            return mSelected;
        }

        /**
         * Decides whether to add or remove by checking if the code is already in selected_time,
         * not by checking mSelected. It then brings mSelected into line for row i.
         */
        public void check_array(String item, int i) {

            if (selected_time.contains(item)){
                remove_array_item(item);
                Log.d("NewReservationStep2","drag remove : " + item);
                mSelected.remove(i);
            } else {
                selected_time.add(item);
                Log.d("NewReservationStep2","drag add : " + item);
                mSelected.add(i);
            }
            notifyItemChanged(i);
            notifyDataSetChanged();

        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.mClickListener = itemClickListener;


        }


    }

    /**
     * Model for one half-hour row. It is a non-static inner class, so instances must be created
     * from an activity instance, as initList does.
     */
    private class hourLists extends ArrayList {
        private String id;
        private String hour_time;
        /**
         * Key stored in selected_time. Each row's code is distinct, so removing by code drops
         * exactly that row.
         */
        private String hourcode;
        /**
         * Inclusive bounds; the end is one second before the next slot begins. These are sent as
         * _startTime and _endTime.
         */
        private String starttime;
        private String endtime;
        /**
         * Slot boundary times in HH:mm:ss. onBindViewHolder formats them for display, and they are
         * sent as _sTime and _eTime.
         */
        private String stime;
        private String etime;

        public hourLists(String id, String hour_time, String hourcode, String starttime, String endtime, String stime, String etime) {
            this.id = id;
            this.hour_time = hour_time;
            this.hourcode = hourcode;
            this.starttime = starttime;
            this.endtime = endtime;
            this.stime = stime;
            this.etime = etime;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getHour_time() { return hour_time; }

        public void setHour_time(String hour_time) { this.hour_time = hour_time; }

        public String getHourcode() {
            return hourcode;
        }

        public void setHourcode(String hourcode) {
            this.hourcode = hourcode;
        }

        public String getStarttime() {
            return starttime;
        }

        public void setStarttime(String starttime) {
            this.starttime = starttime;
        }

        public String getEndtime() {
            return endtime;
        }

        public void setEndtime(String endtime) {
            this.endtime = endtime;
        }

        public String getStime() {
            return stime;
        }

        public void setStime(String stime) {
            this.stime = stime;
        }

        public String getEtime() {
            return etime;
        }

        public void setEtime(String etime) {
            this.etime = etime;
        }
    }

    /**
     * Holds a start and an end time string as a pair.
     */
    private static class selectedLists extends ArrayList {
        private String starttime;
        private String endtime;

        public selectedLists(String starttime, String endtime) {
            this.starttime = starttime;
            this.endtime = endtime;
        }

        public String getStarttime() {
            return starttime;
        }

        public void setStarttime(String starttime) {
            this.starttime = starttime;
        }

        public String getEndtime() {
            return endtime;
        }

        public void setEndtime(String endtime) {
            this.endtime = endtime;
        }
    }


}
