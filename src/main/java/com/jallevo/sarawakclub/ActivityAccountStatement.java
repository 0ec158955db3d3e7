/*
 * Shows a fixed set of account statement entries in a one-column list, with a button that opens
 * the payment screen. onCreate opens the local database, wires the button and binds an empty list
 * to the adapter. onResume then fills that same list with four built-in rows and notifies the
 * adapter, so the list is rebuilt each time the screen comes back to the front. The database
 * handle is held for the activity's life and closed in onDestroy. Each row object carries name,
 * date and amount strings, and the adapter copies them into the three text views of a row.
 */
package com.jallevo.sarawakclub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class ActivityAccountStatement extends AppCompatActivity {
    private Button pay_btn;
    private RecyclerView verticalRecyclerView;
    /**
     * The adapter holds this exact list instance, so initStatementList changes it in place and
     * only has to notify; assigning a new list here would leave the adapter showing the old one.
     */
    private ArrayList<statementLists> verticalArrayList;
    private statementAdapter verticalAdapter;
    private Context context;
    private Activity activty;
    private SQLiteDatabase mydb;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_state);
        context = this;
        activty = this;
        // The up arrow's press reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getIntent().getExtras();
        setTitle("Account Statement");

        // mydb must be set before onDestroy runs, because onDestroy calls isOpen on it without
        // checking for null.
        initDB();


        pay_btn = (Button) findViewById(R.id.payment_btn);
        pay_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, ActivityPayment.class);
                startActivity(i);
            }
        });

        verticalArrayList = new ArrayList<>();
        verticalRecyclerView = findViewById(R.id.statement_list);
        // The list is still empty at this point, so no rows show until onResume fills it.
        verticalAdapter = new statementAdapter(verticalArrayList);
        // A span count of 1 makes the grid a single column, one statement entry per row.
        GridLayoutManager verticalLayout = new GridLayoutManager(context, 1);
        verticalRecyclerView.setLayoutManager(verticalLayout);
        verticalRecyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 5, false));
        verticalRecyclerView.setAdapter(verticalAdapter);
    }

    private void initDB() {
        // Lifts all StrictMode thread checks for this thread, so opening the database on the main
        // thread is not reported.
        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Opens the named database file in app-private storage, creating it if it does not exist
        // yet.
        mydb = openOrCreateDatabase("sarawakclub_db", Context.MODE_PRIVATE, null);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() ) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clearing first keeps repeated resumes from stacking entries: after a second onResume the
     * list still holds 4 rows, not 8.
     */
    public void initStatementList() {
        verticalArrayList.clear();
        // Ids are empty and amounts are display strings with the currency prefix already in place;
        // a payment carries a leading minus in the text, and nothing parses these values as
        // numbers.
        verticalArrayList.add(new statementLists("", "FINE DINING @ Badger Bar", "30April2019", "RM180.95"));
        verticalArrayList.add(new statementLists("", "PAYMENT @ Boost", "15March2019", "-RM640.00"));
        verticalArrayList.add(new statementLists("", "OUTDOOR ACTIVITY @ Tennis", "10March2019", "RM40.00"));
        verticalArrayList.add(new statementLists("", "FINE DINING @ Hornbill Restuarant", "03February2019", "RM600.00"));
        verticalAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on first display and again on every return, for example after coming back from
        // ActivityPayment.
        initStatementList();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();

    }
    @Override
    protected void onDestroy() {
        // The isOpen check stops close from running on a handle that is already closed.
        if (mydb.isOpen()) { mydb.close(); }

        super.onDestroy();
    }

    /**
     * Row model for one statement line; the id goes to the Arraylist base constructor, and the
     * other three strings are what the adapter displays.
     */
    private class statementLists extends Arraylist {
        String statename = "";
        String statedate = "";
        String stateamt = "";

        public statementLists(String id, String statename, String statedate, String stateamt) {
            super(id);
            this.statename = statename;
            this.statedate = statedate;
            this.stateamt = stateamt;
        }

        public String getStatename() {
            return statename;
        }

        public void setStatename(String statename) {
            this.statename = statename;
        }

        public String getStatedate() {
            return statedate;
        }

        public void setStatedate(String statedate) {
            this.statedate = statedate;
        }

        public String getStateamt() {
            return stateamt;
        }

        public void setStateamt(String stateamt) {
            this.stateamt = stateamt;
        }
    }

    public class statementAdapter extends RecyclerView.Adapter<statementAdapter.MyViewHolder> {

        private ArrayList<statementLists> dataSet;

        @Override
        public statementAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot must be false because RecyclerView attaches the row view to the parent
            // itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_statement, parent, false);

            statementAdapter.MyViewHolder myViewHolder = new statementAdapter.MyViewHolder(view);
            return myViewHolder;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            TextView listName;
            TextView listDate;
            TextView listAmt;

            public MyViewHolder(View itemView) {
                super(itemView);

                this.listName = (TextView) itemView.findViewById(R.id.statement_item);
                this.listDate = (TextView) itemView.findViewById(R.id.statement_date);
                this.listAmt  = (TextView) itemView.findViewById(R.id.statement_amt);
            }
        }

        public statementAdapter(ArrayList<statementLists> data) {
            this.dataSet = data;
        }

        @Override
        public void onBindViewHolder(statementAdapter.MyViewHolder holder, final int listPosition) {
            // listPosition is always below getItemCount, so this get stays inside dataSet.
            statementLists data = dataSet.get(listPosition);

            TextView listName = holder.listName;
            TextView listDate = holder.listDate;
            TextView listAmt = holder.listAmt;

            listName.setText(data.getStatename());
            listDate.setText(data.getStatedate());
            listAmt.setText(data.getStateamt());
        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }
    }
}
