package com.jalrelin.localstorage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalrelin.data.SyncDTO;
import com.jalrelin.sync.RetrieveDTO;

/**
 * A class to manage all db operations
 *
 */
public class LocalDBStorage extends SQLiteOpenHelper {

    private static final String TABLE_NAME = "savedData";
    private static final String SETTINGS_TABLE_NAME = "settings";
    private static final String DB_NAME = "data";
    private static final int DATABASE_VERSION = 1;
    /**
     * Shared instance made on the first getInstance call; later calls return it and ignore their
     * context.
     */
    private static LocalDBStorage instance = null;
    private SQLiteDatabase db;

    public LocalDBStorage(Context context) {
        super(context, DB_NAME, null, DATABASE_VERSION);
        // Opening a writable database runs onCreate on first use, so the tables exist before any
        // query.
        db = getWritableDatabase();
    }

    public static LocalDBStorage getInstance(Context context){
        if (instance == null) {
            instance = new LocalDBStorage(context);
        }

        return instance;
    }

    /**
     * DATABASE_VERSION is 1; raising it calls this empty method, so schema changes must be added
     * here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // key is the primary key, so each query by key matches at most one row and its sort has no
        // effect.
        db.execSQL("create table savedData (key text primary key, value text not null, updated TIMESTAMP default CURRENT_TIMESTAMP, synced INTEGER)");
        db.execSQL("create table settings (option text primary key,  value text not null)");
    }

    /**
     * Gets a saved value for a given key
     * @param name key
     * @return value
     */
    public String getValue(String name){
        String retVal = null;
        String[] columns = {"value"};

        String where = "key = ?";
        String[] whereArgs = {String.valueOf(name)};
        String sort = "value";
        Cursor c = db.query(TABLE_NAME, columns, where, whereArgs, null, null, sort);
        // Returns null when no row has this key.
        if (c.moveToFirst()) {
            retVal = c.getString(0);
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        return retVal;
    }

    /**
     * Return when a record was altered the last time
     * @param key item we want to know when was updated the last time
     * @return date/time when the item was put in the local storage
     */
    public String getUpdatedValue(String key){
        String retVal = null;
        String[] columns = {"updated"};

        String where = "key = ?";
        String[] whereArgs = {String.valueOf(key)};
        String sort = "updated";
        Cursor c = db.query(TABLE_NAME, columns, where, whereArgs, null, null, sort);
        if (c.moveToFirst()) {
            retVal = c.getString(0);
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        return retVal;
    }

    /**
     * After a sync, we can safely update a value
     * knowing that if we have an update it doesnt make any difference!
     * @param obj - the object retrieved from the endpoint.
     */
    public void saveRetrievedObject(RetrieveDTO obj){
        // A row always has updated text, from the column default or from the server, so a non-null
        // date means the key exists.
        String date = getUpdatedValue(obj.key);
        String query;
        Object[] args;

        if (date != null){
            // The text '1' is stored as integer 1 because the synced column has INTEGER affinity.
            query = "UPDATE " + TABLE_NAME + " SET value = ?, updated = ?, synced = '1' WHERE ";
            query += "key = ?";
            // String.valueOf turns null fields into the text "null", so NOT NULL on value is never
            // violated.
            args = new Object[]{String.valueOf(obj.data), String.valueOf(obj.updated), String.valueOf(obj.key)};
        }
        else {
            query = "INSERT INTO " + TABLE_NAME + " (key, value, updated, synced) VALUES (";
            query += "?,";
            query += "?, ";
            query += "?, ";
            query += "'1'";
            query += ")";
            // updated comes from the retrieved object, not from CURRENT_TIMESTAMP, so the server
            // time is kept.
            args = new Object[]{String.valueOf(obj.key), String.valueOf(obj.data), String.valueOf(obj.updated)};
        }

        db.execSQL(query, args);
    }

    /**
     * Gets a SyncDTO for a specific key
     * @param key the key to grab
     * @return SyncDTO object
     */
    public SyncDTO getSyncDTO(String key){
        // Never returns null; for a missing key all fields of the returned object stay null.
        SyncDTO retVal = new SyncDTO();

        String[] columns = {"value", "updated"};

        String where = "key = ?";
        String[] whereArgs = {String.valueOf(key)};
        String sort = "value";
        Cursor c = db.query(TABLE_NAME, columns, where, whereArgs, null, null, sort);
        if (c.moveToFirst()) {
            retVal.key = key;
            retVal.value = c.getString(0);
            retVal.updated = c.getString(1);
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        return retVal;
    }

    public String getUnSyncedKey(String lastSynced){
        String retVal = null;

        String[] columns = {"key"};

        String where = "synced IS NULL OR synced = ?";
        String[] whereArgs = {"0"};
        String sort = "value";
        Cursor c = db.query(TABLE_NAME, columns, where, whereArgs, null, null, sort, "1");
        if (c.moveToFirst()) {
            retVal = c.getString(0);
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        return retVal;
    }

    /**
     * Does nothing if no row has this key.
     */
    public void setSyncToTrue(String key){
        String query = "UPDATE " + TABLE_NAME + " SET synced = 1 WHERE ";
        query += "key = ?";

        db.execSQL(query, new Object[]{String.valueOf(key)});
    }

    /**
     * Save value in the local database
     * @param name key
     * @param value value
     */
    public void setValue(String name, String value){
        String query;
        Object[] args;

        // Any existing row counts, even one whose value is the text "null".
        if (getValue(name) != null){
            // A local edit resets synced to 0 and stamps the current time, marking the row for the
            // next sync.
            query = "UPDATE " + TABLE_NAME + " SET value = ?, updated = CURRENT_TIMESTAMP, synced = 0 WHERE ";
            query += "key = ?";
            args = new Object[]{String.valueOf(value), String.valueOf(name)};
        }
        else {
            // A new row gets the default timestamp and synced NULL, not 0.
            query = "INSERT INTO " + TABLE_NAME + " (key, value) VALUES (";
            query += "?,";
            query += "?";
            query += ")";
            // A null value is stored as the text "null" rather than SQL NULL.
            args = new Object[]{String.valueOf(name), String.valueOf(value)};
        }

        db.execSQL(query, args);
    }


    /**
     * Gets a saved value for a given key
     * @param name key
     * @return value
     */
    public String getSettingsValue(String name){
        String retVal = null;
        String[] columns = {"value"};

        // option is the primary key of settings, so at most one row matches.
        String where = "option = ?";
        String[] whereArgs = {String.valueOf(name)};
        String sort = "value";
        Cursor c = db.query(SETTINGS_TABLE_NAME, columns, where, whereArgs, null, null, sort);
        if (c.moveToFirst()) {
            retVal = c.getString(0);
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        return retVal;
    }

    /**
     * Save value in the local database
     * @param name key
     * @param value value
     */
    public void setSettingsValue(String name, String value){
        String query;
        Object[] args;

        // settings has no timestamp or sync flag; only the value is replaced.
        if (getSettingsValue(name) != null){
            query = "UPDATE " + SETTINGS_TABLE_NAME + " SET value = ? WHERE ";
            query += "option = ?";
            args = new Object[]{String.valueOf(value), String.valueOf(name)};
        }
        else {
            query = "INSERT INTO " + SETTINGS_TABLE_NAME + " (option, value) VALUES (";
            query += "?,";
            query += "?";
            query += ")";
            args = new Object[]{String.valueOf(name), String.valueOf(value)};
        }

        db.execSQL(query, args);
    }
}
