/*
 * Startup activity that draws the logo and background with Glide and makes sure the private SQLite
 * database sarawakclub_db holds a mst_user_setting table with at least one row. On an empty table
 * it seeds a single row with user_is_login set to 'NO' and every other field empty. After closing
 * its own handle, it runs user_database_init on the same database, which repeats the table check
 * and adds further columns.
 */
package com.jallevo.sarawakclub;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.widget.ImageView;

public class SplashScreen extends Activity {

    private static int SPLASH_TIME_OUT = 3000;
    private ImageView logo, bg;
    private UtilitiesHandler uHandler;
    String currentName,  currentIsLogin, currentid,currentSession,currentUserFullname;
    boolean isLogin;
    String loginStatus;
    SQLiteDatabase myUserDB;
    PermissionHandler pHandler = new PermissionHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        uHandler = new UtilitiesHandler(this);

        logo = findViewById(R.id.splash_logo);
        GlideApp.with(this).load(R.drawable.logo).centerInside().into(logo);

        bg = findViewById(R.id.splash_bg);
        GlideApp.with(this).load(R.drawable.sarawakclub_bg).centerInside().into(bg);


        uHandler = new UtilitiesHandler(this);
        // Opens the app-private database file, creating it on first launch.
        myUserDB = this.openOrCreateDatabase("sarawakclub_db", MODE_PRIVATE, null);
        // Relaxes the StrictMode policy of the main thread, so disk and network calls there are
        // not flagged; the policy stays in force after this screen.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        if(myUserDB.isOpen()){

            Log.d("sarawakclubsplashscreen","Creating database");

            // IF NOT EXISTS makes this a no-op on later launches; every text column defaults to
            // ''.
            String query = "CREATE TABLE IF NOT EXISTS mst_user_setting ( " +
                    "id INTEGER  PRIMARY KEY ASC, " +
                    "user_id VARCHAR default '', " +
                    " session_id VARCHAR default '', " +
                    " user_name VARCHAR default '', " +
                    " user_email VARCHAR default '', " +
                    " fcm_token VARCHAR default '', " +
                    " bill_to_name VARCHAR default '', " +
                    " bill_to_address VARCHAR default '', " +
                    " user_is_login VARCHAR default '', " +
                    " user_fullname VARCHAR default '', " +
                    " user_gender VARCHAR default '', " +
                    " user_dob VARCHAR default '', " +
                    " user_cover_url VARCHAR default '' " +
                    ");";
            myUserDB.execSQL(query);

            Cursor cur = myUserDB.rawQuery("select * from mst_user_setting ", null);
            // Any existing row counts as initialised, so the seed row is inserted only into an
            // empty table, and SQLite assigns its id.
            if(cur != null && cur.moveToFirst()){

            }else{
                Log.d("sarawakclubsplashscreen","inserting database");
                String queryz = "insert into mst_user_setting ( " +
                        "  user_id , " +
                        "  session_id , " +
                        "  user_name , " +
                        "  user_email , " +
                        "  fcm_token , " +
                        "  bill_to_name , " +
                        "  bill_to_address , " +
                        "  user_is_login , " +
                        "  user_fullname , " +
                        "  user_gender , " +
                        "  user_dob , " +
                        "  user_cover_url  " +
                        "  ) values (" +
                        "  '', " +
                        "  '', " +
                        "  '', " +
                        "  '', " +
                        "  '', " +
                        "  '', " +
                        "  '', " +
                        "  'NO', " +
                        "  '', " +
                        "  '', " +
                        "  '', " +
                        "  ''  " +
                        " );";

                myUserDB.execSQL(queryz);
            }
            if (cur != null) {
                cur.close();
            }
            // user_database_init below works through a handle of its own.
            myUserDB.close();
        }else
        {
            Log.e("SQLite", "Error connecting database");
        }

        // Runs after the handle above is closed and reopens the database by name, so the table and
        // seed row already exist when it checks for the extra columns.
        user_database_init m_user_database_init = new user_database_init(getApplicationContext());
        m_user_database_init.init_now("sarawakclub_db");
    }
}
