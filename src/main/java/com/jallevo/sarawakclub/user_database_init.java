/*
 * Brings the user settings table up to its current set of columns. init_now opens the named
 * database, creates mst_user_setting and a seed row if needed, and logs the rows already there. It
 * then adds user_member_id, user_login_id, user_member_since and user_contact wherever
 * isFieldExist reports them missing, and closes the handle. Each step checks before it changes
 * anything, so a second call on the same database changes nothing.
 */
package com.jallevo.sarawakclub;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class user_database_init {

    /**
     * Opened and closed within each init_now call; it is not usable between calls.
     */
    SQLiteDatabase myUserDB;

    Context this_context;

    public user_database_init(Context con){
            this_context = con;
    }
    /**
     * db_name is the database file name, created if absent.
     */
    public void init_now(String db_name){

        myUserDB = this_context.openOrCreateDatabase(db_name, Context.MODE_PRIVATE, null);


        if(myUserDB.isOpen()){

            Log.d("InitDB","Creating database");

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

            // A row is seeded only when the table is empty. The cursor was queried before the
            // insert, so it then has no rows: isAfterLast is true at once and the new row is not
            // logged.
            if(cur != null && cur.moveToFirst()){

            }else{
                Log.d("InitDB","inserting database");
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

            // Logs the id and login flag of each row the cursor holds, from where moveToFirst left it.
            while (!cur.isAfterLast())
            {
                Log.e("InitDB", "user_id=" + cur.getString(cur.getColumnIndex("user_id")) + ", user_is_login=" + cur.getString(cur.getColumnIndex("user_is_login")));
                cur.moveToNext();
            }
            cur.close();

        }else{
            Log.e("InitDB", "Error connecting database");
        }


        // ADD fills existing rows with the '' default. These checks run after the table is
        // ensured, and a column already present is skipped.
        if(!isFieldExist(myUserDB, "mst_user_setting", "user_member_id")){
            myUserDB.execSQL("ALTER TABLE mst_user_setting " +
                    " ADD user_member_id varchar default  ''; ");
            Log.d("InitDB","Add Column :  user_member_id");
        }

        if(!isFieldExist(myUserDB, "mst_user_setting", "user_login_id")){
            myUserDB.execSQL("ALTER TABLE mst_user_setting " +
                    " ADD user_login_id varchar default  ''; ");
            Log.d("InitDB","Add Column :  user_login_id");
        }

        if(!isFieldExist(myUserDB, "mst_user_setting", "user_member_since")){
            myUserDB.execSQL("ALTER TABLE mst_user_setting " +
                    " ADD user_member_since varchar default  ''; ");
            Log.d("InitDB","Add Column :  user_member_since");
        }

        if(!isFieldExist(myUserDB, "mst_user_setting", "user_contact")){
            myUserDB.execSQL("ALTER TABLE mst_user_setting " +
                    " ADD user_contact varchar default  ''; ");
            Log.d("InitDB","Add Column :  user_contact");
        }


        if(myUserDB.isOpen()){
            myUserDB.close();
        }

    }



    /**
     * Looks the field up among the column names of a select on the table; the names are known even
     * when the table has no rows. tableName is pasted into the SQL text, so it must be a plain
     * table name. Example: before user_contact is added, getColumnIndex returns -1 and the method
     * returns false.
     */
    public boolean isFieldExist(SQLiteDatabase db, String tableName, String fieldName)
    {
        boolean isExist = false;
        Cursor res  = db.rawQuery( "select * from "+tableName+"; " , null );
        if(res.getColumnIndex(fieldName)!=-1)
            isExist = true;
        res.close();
        return isExist;
    }



}
