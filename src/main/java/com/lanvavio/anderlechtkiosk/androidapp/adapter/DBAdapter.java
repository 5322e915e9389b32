/*
 * Stores Magazine records in an SQLite database with two tables that share one schema: a main
 * table and a test table. Every data method calls open() itself, runs its query or write, and
 * closes the helper before it returns, so callers never need to open or close around a call.
 * Insert and delete first query by publish_id, act only when the row is absent or present, and
 * return whether they did anything. DatabaseHelper creates both tables the first time the database
 * file is opened.
 */
package com.lanvavio.anderlechtkiosk.androidapp.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvavio.anderlechtkiosk.androidapp.model.Magazine;

import java.util.ArrayList;

public class DBAdapter{
	private static final String DATABASE_NAME = "Kiosk";
	/**
	 * SQLiteOpenHelper calls onUpgrade when this number rises above the stored version; onUpgrade
	 * here has an empty body, so an existing database keeps its tables as they are.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_MAGAZINE = "Magazine";
	private static final String TABLE_MAGAZINE_TEST = "Magazine_Test";


	//Table Column Names
	public static final String KEY_PUBLISH_ID = "publish_id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_SOURCE = "source";
	public static final String KEY_YEAR = "year";
	public static final String KEY_LOAD_M_TIME = "load_m_time";
	public static final String KEY_ICON_M_TIME = "icon_m_time";
	
	//Create two tables if it does not exist yet
	private static final String CREATE_TABLE_MAGAZINE = 
	    	"CREATE TABLE IF NOT EXISTS Magazine " +
	    	    "(publish_id text primary key, title text, source text, year integer, load_m_time integer, icon_m_time integer " +
	    	     " );";
	
	/**
	 * Same columns as the main table; publish_id is the primary key in both, so each table holds
	 * at most one row per id.
	 */
	private static final String CREATE_TABLE_MAGAZINE_TEST = 
	    	"CREATE TABLE IF NOT EXISTS Magazine_Test " +
	    	    "(publish_id text primary key, title text, source text, year integer, load_m_time integer, icon_m_time integer " +
	    	     " );";

	/**
	 * Replaced on every open() call; both fields refer to the most recently opened connection.
	 */
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private Context ctx;

	public DBAdapter(Context ctx) {
	    this.ctx = ctx;
	}


	/**
	 * Builds a new helper on each call; getWritableDatabase runs DatabaseHelper.onCreate when the
	 * database file does not exist yet, creating both tables.
	 */
	public DBAdapter open() throws SQLException {
	    mDbHelper = new DatabaseHelper(ctx);
	    mDb = mDbHelper.getWritableDatabase();
	    return this;
	}

	/**
	 * Closing the helper also closes mDb, so any further query needs another open().
	 */
	public void close() {
	    mDbHelper.close();
	}

	/**
	 * mDb stays null until open() has run once, so this must be called after open().
	 */
	public boolean isOpen() {
	    return mDb.isOpen();
	}
	
  /**
   * Inserts a Magazine object into the db if its publish_id is not present yet.
   * 
   */
    public boolean addMagazine(Magazine m) {
    	// Opens its own connection; close() runs before the method returns.
    	open();
    	boolean result = false;
    	// Looks up only the key column, with the id passed as a bound argument. Example: if "A1"
    	// is already stored, the count is 1, nothing is inserted, and the method returns false.
    	Cursor mCursor = mDb.query(true, TABLE_MAGAZINE, new String[] {KEY_PUBLISH_ID},  
    			KEY_PUBLISH_ID + "=?",
                    new String[] {String.valueOf(m.getPublishID())}, null, null, null, null);
    	if (mCursor != null){
    	    if (mCursor.getCount() == 0) {
    	    	ContentValues initialValues = new ContentValues();
    			// getYear, getMTime and getIconMTime fill the integer columns that getMagazines
    			// later reads back and parses.
    			initialValues.put(KEY_PUBLISH_ID, m.getPublishID());
    			initialValues.put(KEY_TITLE, m.getTitle());
    			initialValues.put(KEY_SOURCE, m.getSource());
    			initialValues.put(KEY_YEAR, m.getYear());
    			initialValues.put(KEY_LOAD_M_TIME, m.getMTime());
    			initialValues.put(KEY_ICON_M_TIME, m.getIconMTime());
    			mDb.insert(TABLE_MAGAZINE, null, initialValues);
    			result = true;
    	    }    	    
    	    mCursor.close();
        }
    	close();
        return result;
    }
    
  /**
   * Inserts a Magazine object into the TEST table if its publish_id is not present yet.
   * 
   */
    public boolean addTestMagazine(Magazine m) {
    	// Same steps as addMagazine, applied to the test table.
    	open();
    	boolean result = false;
    	Cursor mCursor = mDb.query(true, TABLE_MAGAZINE_TEST, new String[] {KEY_PUBLISH_ID},  
    			KEY_PUBLISH_ID + "=?",
                    new String[] {String.valueOf(m.getPublishID())}, null, null, null, null);
    	if (mCursor != null){
    	    if (mCursor.getCount() == 0) {
    	    	ContentValues initialValues = new ContentValues();
    			initialValues.put(KEY_PUBLISH_ID, m.getPublishID());
    			initialValues.put(KEY_TITLE, m.getTitle());
    			initialValues.put(KEY_SOURCE, m.getSource());
    			initialValues.put(KEY_YEAR, m.getYear());
    			initialValues.put(KEY_LOAD_M_TIME, m.getMTime());
    			initialValues.put(KEY_ICON_M_TIME, m.getIconMTime());
    			mDb.insert(TABLE_MAGAZINE_TEST, null, initialValues);
    			result = true;
    	    }    	    
    	    mCursor.close();
        }
    	close();
        return result;
    }
    
    /**
     * Delete the magazine with the given publish_id.
     * 
     * @param id the publish_id of the magazine to delete
     * @return true if deleted, false if publish_id does not exist
     */
    public boolean deleteMagazine(String id) {
    	open();
    	boolean result = false;
    	// The row is queried first so the return value can tell a missing id from a deletion. A
    	// null id becomes the string "null" through String.valueOf and matches only a row stored
    	// under that text.
    	Cursor mCursor = mDb.query(true, TABLE_MAGAZINE, new String[] {KEY_PUBLISH_ID},  
    			KEY_PUBLISH_ID + "=?",
                    new String[] {String.valueOf(id)}, null, null, null, null);
    	if (mCursor != null){
    	    if (mCursor.getCount() > 0) {
    	    	mDb.delete(TABLE_MAGAZINE, KEY_PUBLISH_ID + "=?", new String[] {String.valueOf(id)});
    	    	result = true;
    	    }    	    
    	    mCursor.close();
        }
    	close();
        return result;
    } 
    
    /**
     * Delete the magazine with the given publish_id for TEST.
     * 
     * @param id the publish_id of the magazine to delete
     * @return true if deleted, false if publish_id does not exist
     */
    public boolean deleteTestMagazine(String id) {
    	open();
    	boolean result = false;
    	// Same check-then-delete sequence as deleteMagazine, applied to the test table.
    	Cursor mCursor = mDb.query(true, TABLE_MAGAZINE_TEST, new String[] {KEY_PUBLISH_ID},  
    			KEY_PUBLISH_ID + "=?",
                    new String[] {String.valueOf(id)}, null, null, null, null);
    	if (mCursor != null){
    	    if (mCursor.getCount() > 0) {
    	    	mDb.delete(TABLE_MAGAZINE_TEST, KEY_PUBLISH_ID + "=?", new String[] {String.valueOf(id)});
    	    	result = true;
    	    }    	    
    	    mCursor.close();
        }
    	close();
        return result;
    } 
    
    /**
     * Return if the table contains a specific publish_id.
     * 
     * @param publish_id the entry is the publish id of the magazine.
     */
    public boolean magazineExists(String publish_id) {
    	open();
    	// Starts as true and is set to false only when the query returns zero rows.
    	boolean result = true;
    	Cursor mCursor = mDb.query(true, TABLE_MAGAZINE, new String[] {KEY_PUBLISH_ID},  
    			KEY_PUBLISH_ID + "=?",
                    new String[] {String.valueOf(publish_id)}, null, null, null, null);
    	if (mCursor != null){
    	    if (mCursor.getCount() == 0) result = false;
        }
    	mCursor.close();
    	close();
        return result;    	
    }
 
    /**
     * Return if the TEST Table contains a specific publish_id.
     * 
     * @param publish_id the entry is the publish id of the magazine.
     */
    public boolean testMagazineExists(String publish_id) {
    	open();
    	boolean result = true;
    	// Same lookup as magazineExists, applied to the test table.
    	Cursor mCursor = mDb.query(true, TABLE_MAGAZINE_TEST, new String[] {KEY_PUBLISH_ID},  
    			KEY_PUBLISH_ID + "=?",
                    new String[] {String.valueOf(publish_id)}, null, null, null, null);
    	if (mCursor != null){
    	    if (mCursor.getCount() == 0) result = false;
        }
    	mCursor.close();
    	close();
        return result;    	
    }
 
    
    /**
     * Return all magazines that are currently available.
     * @return all the magazines exists in the database.
     */
    public ArrayList<Magazine> getMagazines() {
    	open();
    	ArrayList<Magazine> magazines = new ArrayList<Magazine>();
       // Has no selection and no ORDER BY, so every row comes back in whatever order SQLite
       // returns.
       Cursor mCursor = mDb.query(TABLE_MAGAZINE, new String[] {KEY_PUBLISH_ID, 
        		  KEY_TITLE, KEY_SOURCE, KEY_YEAR, KEY_LOAD_M_TIME, KEY_ICON_M_TIME}, 
    		        null, null, null, null, null);
       while (mCursor.moveToNext()){
    	   String publish_id = mCursor.getString(mCursor.getColumnIndex(KEY_PUBLISH_ID));
    	   String title = mCursor.getString(mCursor.getColumnIndex(KEY_TITLE));
    	   String source = mCursor.getString(mCursor.getColumnIndex(KEY_SOURCE));
    	   // The numeric columns are read as strings and parsed. A NULL value gives a null string,
    	   // and parsing it throws NumberFormatException, which ends the whole read.
    	   int year = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex(KEY_YEAR)));
    	   long loadtime = Long.parseLong(mCursor.getString(mCursor.getColumnIndex(KEY_LOAD_M_TIME)));
    	   long icontime = Long.parseLong(mCursor.getString(mCursor.getColumnIndex(KEY_ICON_M_TIME)));
    	   Magazine m = new Magazine(publish_id, title, source, year, loadtime, icontime);
    	   magazines.add(m);
       }
       mCursor.close();
       close();
       return magazines;
       
    }
         
    /**
     * Return all TEST magazines that are currently available.
     * @return all the magazines exists in the database.
     */
    public ArrayList<Magazine> getTestMagazines() {
    	open();
    	ArrayList<Magazine> magazines = new ArrayList<Magazine>();
       // Reads the test table the same way getMagazines reads the main table.
       Cursor mCursor = mDb.query(TABLE_MAGAZINE_TEST, new String[] {KEY_PUBLISH_ID, 
        		  KEY_TITLE, KEY_SOURCE, KEY_YEAR, KEY_LOAD_M_TIME, KEY_ICON_M_TIME}, 
    		        null, null, null, null, null);
       while (mCursor.moveToNext()){
    	   String publish_id = mCursor.getString(mCursor.getColumnIndex(KEY_PUBLISH_ID));
    	   String title = mCursor.getString(mCursor.getColumnIndex(KEY_TITLE));
    	   String source = mCursor.getString(mCursor.getColumnIndex(KEY_SOURCE));
    	   int year = Integer.parseInt(mCursor.getString(mCursor.getColumnIndex(KEY_YEAR)));
    	   long loadtime = Long.parseLong(mCursor.getString(mCursor.getColumnIndex(KEY_LOAD_M_TIME)));
    	   long icontime = Long.parseLong(mCursor.getString(mCursor.getColumnIndex(KEY_ICON_M_TIME)));
    	   Magazine m = new Magazine(publish_id, title, source, year, loadtime, icontime);
    	   magazines.add(m);
       }
       mCursor.close();
       close();
       return magazines;
       
    }
         
    /** 
     * Update a magazine
     * @return boolean if the entry is updated or not
     * */
    public boolean updateMagazine(Magazine m) {
    	open();
    	ContentValues args = new ContentValues();
    	args.put(KEY_PUBLISH_ID, m.getPublishID());
    	args.put(KEY_TITLE, m.getTitle());
		args.put(KEY_SOURCE, m.getSource());
		args.put(KEY_YEAR, m.getYear());
		args.put(KEY_LOAD_M_TIME, m.getMTime());
		args.put(KEY_ICON_M_TIME, m.getIconMTime());
        boolean result = false;
        // update returns the number of rows changed. An id that is not stored changes nothing and
        // returns false, and no row is inserted; publish_id is rewritten with its own value.
        if (mDb.update(TABLE_MAGAZINE, args, KEY_PUBLISH_ID + "=?", new String[] {String.valueOf(m.getPublishID())}) > 0){        	
        	result = true;
        }
        close();
        return result;
    }
    
    /** 
     * Update a magazine TEST
     * @return boolean if the entry is updated or not
     * */
    public boolean updateTestMagazine(Magazine m) {
    	open();
    	ContentValues args = new ContentValues();
    	args.put(KEY_PUBLISH_ID, m.getPublishID());
    	args.put(KEY_TITLE, m.getTitle());
		args.put(KEY_SOURCE, m.getSource());
		args.put(KEY_YEAR, m.getYear());
		args.put(KEY_LOAD_M_TIME, m.getMTime());
		args.put(KEY_ICON_M_TIME, m.getIconMTime());
        boolean result = false;
        // Same update as updateMagazine, applied to the test table.
        if (mDb.update(TABLE_MAGAZINE_TEST, args, KEY_PUBLISH_ID + "=?", new String[] {String.valueOf(m.getPublishID())}) > 0){        	
        	result = true;
        }
        close();
        return result;
    }
    
    /** 
     * Delete all the rows of both tables
     * */
    public void deleteAll() {
    	// A null where clause deletes every row, but both tables remain.
    	open();
    	mDb.delete(TABLE_MAGAZINE, null, null);
    	mDb.delete(TABLE_MAGAZINE_TEST, null, null);
    	close();
    }
	
	/**
	 * onCreate runs only when the database file does not exist, so changes to the CREATE
	 * statements do not reach a database that already exists.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
	    public DatabaseHelper(Context context) {
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    }

	    @Override
	    public void onCreate(SQLiteDatabase db) {
	    	db.execSQL(CREATE_TABLE_MAGAZINE);
	    	db.execSQL(CREATE_TABLE_MAGAZINE_TEST);
	    }

	    /**
	     * Has an empty body, so a version increase leaves the tables unchanged.
	     */
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    }
	}
}
