/*
 * Keeps per-unit connection and camera settings in one SQLite table, UnitSettings, through
 * Android's SQLiteOpenHelper. onCreate builds the table with 63 columns. If creating it throws,
 * onCreate falls back to alterTable, which appends groups of columns depending on how the app's
 * versionCode compares with fixed thresholds. insertUnit flattens a UnitSettingElement into
 * ContentValues and chooses insert or update by first calling getUnitsById. The three readers
 * rebuild elements by column position, so the physical column order is shared between the writer
 * and the readers. Booleans are written as the text "true" or "false" and read back by comparing
 * with "true".
 */
package com.selsalin.ui.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.support.AppSecGlobals;

import java.util.Vector;

public class UnitSettingDb extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	public static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "VedoDatabase";

	/**
	 * The helper opens nothing here. The file is created or opened on the first
	 * getReadableDatabase or getWritableDatabase call, and that first call is what triggers
	 * onCreate.
	 */
	public UnitSettingDb(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Adds DB_VERSION with no declared type, which SQLite accepts. On a table built by onCreate
	 * the column already exists, so the SQLException branch is the expected outcome and only logs.
	 */
	public void checkDbVersion()
	{
	    Log.d(AppSecGlobals.TAG, AppSecGlobals.APP_NAME+" CHECK DB");

    	SQLiteDatabase db = this.getReadableDatabase();
	    try 
	    {
	    	String addFieldDbVersion = "ALTER TABLE UnitSettings ADD COLUMN DB_VERSION";
		    db.execSQL(addFieldDbVersion);
	    } 
	    catch (SQLException exc){
		    Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME+" DB_VERSION already exists");
	    }
	}
	
	/**
	 * A block runs when its threshold t satisfies oldVersion < t <= newVersion. For example, going
	 * from 1 to 2040101 applies the 2020300, 2040001 and 2040101 blocks and skips 2050001. Each
	 * block has its own try, so a statement that throws abandons the rest of that block, but later
	 * blocks are still attempted.
	 */
	public void alterTable(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	    if (oldVersion < 2020300 && newVersion >= 2020300)
	    {
	    	try
	    	{
	    	    Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME+" DB UPDATE: alter UNIT SETTINGS table from version "+oldVersion+" to "+newVersion);

		    	// Sixteen P0/P1 camera columns are appended here, each with a NOT NULL default.
		    	// Rows that already exist therefore read back "false" and port 0 rather than NULL.
		    	String ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P0C1_CHECK VARCHAR NOT NULL DEFAULT 'false'";
		    	db.execSQL(ALTER_CONTACTS_TABLE);
		    	
		    	ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P0C1_PORT BIGINT NOT NULL DEFAULT(0)";
		    	db.execSQL(ALTER_CONTACTS_TABLE);
		    	
		    	ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P0C2_CHECK VARCHAR NOT NULL DEFAULT 'false'";
		    	db.execSQL(ALTER_CONTACTS_TABLE);
		    	
		    	ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P0C2_PORT BIGINT NOT NULL DEFAULT(0)";
		    	db.execSQL(ALTER_CONTACTS_TABLE);
		    	
		    	ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P0C3_CHECK VARCHAR NOT NULL DEFAULT 'false'";
		    	db.execSQL(ALTER_CONTACTS_TABLE);
		    	
		    	ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P0C3_PORT BIGINT NOT NULL DEFAULT(0)";
		    	db.execSQL(ALTER_CONTACTS_TABLE);
		    	
		    	ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P0C4_CHECK VARCHAR NOT NULL DEFAULT 'false'";
		    	db.execSQL(ALTER_CONTACTS_TABLE);
		    	
		    	ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P0C4_PORT BIGINT NOT NULL DEFAULT(0)";
		    	db.execSQL(ALTER_CONTACTS_TABLE);
		    	
		    	ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P1C1_CHECK VARCHAR NOT NULL DEFAULT 'false'";
		    	db.execSQL(ALTER_CONTACTS_TABLE);
		    	
		    	ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P1C1_PORT BIGINT NOT NULL DEFAULT(0)";
		    	db.execSQL(ALTER_CONTACTS_TABLE);
		    	
		    	ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P1C2_CHECK VARCHAR NOT NULL DEFAULT 'false'";
		    	db.execSQL(ALTER_CONTACTS_TABLE);
		    	
		    	ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P1C2_PORT BIGINT NOT NULL DEFAULT(0)";
		    	db.execSQL(ALTER_CONTACTS_TABLE);
		    	
		    	ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P1C3_CHECK VARCHAR NOT NULL DEFAULT 'false'";
		    	db.execSQL(ALTER_CONTACTS_TABLE);
		    	
		    	ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P1C3_PORT BIGINT NOT NULL DEFAULT(0)";
		    	db.execSQL(ALTER_CONTACTS_TABLE);
		    	
		    	ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P1C4_CHECK VARCHAR NOT NULL DEFAULT 'false'";
		    	db.execSQL(ALTER_CONTACTS_TABLE);
		    	
		    	ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P1C4_PORT BIGINT NOT NULL DEFAULT(0)";
		    	db.execSQL(ALTER_CONTACTS_TABLE);
	    	}
	    	catch(Exception e)
	    	{
	    	    Log.w(AppSecGlobals.TAG, AppSecGlobals.APP_NAME+" DB UPDATE: alter UNIT SETTINGS error: "+e.getLocalizedMessage());
	    	}
	    }
	    
	    
	    // An exception in this block is only logged, and control moves on to the 2040101 check.
	    if ( oldVersion < 2040001 && newVersion >= 2040001 )
	    {
	    	try
	    	{
	    	    Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME+" DB UPDATE: alter BGPWD column of UNIT SETTINGS table from version "+oldVersion+" to "+newVersion);
	    	    String ALTER_UNIT_TABLE = "ALTER TABLE UnitSettings MODIFY COLUMN BGPWD VARCHAR NOT NULL DEFAULT '0'";
	    	    db.execSQL(ALTER_UNIT_TABLE);
	    	}
	    	catch(Exception e)
	    	{
	    	    Log.w(AppSecGlobals.TAG, AppSecGlobals.APP_NAME+" DB UPDATE: alter BGPWD column of UNIT SETTINGS error: "+e.getLocalizedMessage());
	    	}
	    }
	    
	    if ( oldVersion < 2040101 && newVersion >= 2040101 )
	    {
	    	try
	    	{
	    	    Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME+" DB UPDATE: alter UNIT SETTINGS table from version "+oldVersion+" to "+newVersion);
	    	    // The defaults give existing rows concrete port numbers instead of 0. For example,
	    	    // PALIP2PORT becomes 30014 and PALIP3PORT becomes 30015 for every row already in
	    	    // the table.
	    	    String ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN PALIP2PORT BIGINT NOT NULL DEFAULT(30014)";
	    	    db.execSQL(ALTER_CONTACTS_TABLE);
	    	    
	    	    ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN PALIP3PORT BIGINT NOT NULL DEFAULT(30015)";
	    	    db.execSQL(ALTER_CONTACTS_TABLE);
	    	    
	    	    ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN PALIP2STR BIGINT NOT NULL DEFAULT(49112)";
	    	    db.execSQL(ALTER_CONTACTS_TABLE);
	    	    
	    	    ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN PALIP3STR BIGINT NOT NULL DEFAULT(49113)";
	    	    db.execSQL(ALTER_CONTACTS_TABLE);
	    	    
	    	    ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN CSP2PORT BIGINT NOT NULL DEFAULT(24106)";
	    	    db.execSQL(ALTER_CONTACTS_TABLE);
	    	    
	    	    ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN CSP3PORT BIGINT NOT NULL DEFAULT(24107)";
	    	    db.execSQL(ALTER_CONTACTS_TABLE);
	    	    
	    	    ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P2C1_CHECK VARCHAR NOT NULL DEFAULT 'false'";
	    	    db.execSQL(ALTER_CONTACTS_TABLE);
	    	    
	    	    ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P2C1_PORT BIGINT NOT NULL DEFAULT(0)";
	    	    db.execSQL(ALTER_CONTACTS_TABLE);
	    	    
	    	    ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P2C2_CHECK VARCHAR NOT NULL DEFAULT 'false'";
	    	    db.execSQL(ALTER_CONTACTS_TABLE);
	    	    
	    	    // The P2 camera 2 port column is named P212_PORT here, in insertUnit and in
	    	    // onCreate. All three places must use the same name, or writes and reads will miss
	    	    // the column.
	    	    ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P212_PORT BIGINT NOT NULL DEFAULT(0)";
	    	    db.execSQL(ALTER_CONTACTS_TABLE);
	    	    
	    	    ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P2C3_CHECK VARCHAR NOT NULL DEFAULT 'false'";
	    	    db.execSQL(ALTER_CONTACTS_TABLE);
	    	    
	    	    ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P2C3_PORT BIGINT NOT NULL DEFAULT(0)";
	    	    db.execSQL(ALTER_CONTACTS_TABLE);
	    	    
	    	    ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P2C4_CHECK VARCHAR NOT NULL DEFAULT 'false'";
	    	    db.execSQL(ALTER_CONTACTS_TABLE);
	    	    
	    	    ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P2C4_PORT BIGINT NOT NULL DEFAULT(0)";
	    	    db.execSQL(ALTER_CONTACTS_TABLE);
	    	    
	    	    ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P3C1_CHECK VARCHAR NOT NULL DEFAULT 'false'";
	    	    db.execSQL(ALTER_CONTACTS_TABLE);
	    	    
	    	    ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P3C1_PORT BIGINT NOT NULL DEFAULT(0)";
	    	    db.execSQL(ALTER_CONTACTS_TABLE);
	    	    
	    	    ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P3C2_CHECK VARCHAR NOT NULL DEFAULT 'false'";
	    	    db.execSQL(ALTER_CONTACTS_TABLE);
	    	    
	    	    ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P3C2_PORT BIGINT NOT NULL DEFAULT(0)";
	    	    db.execSQL(ALTER_CONTACTS_TABLE);
	    	    
	    	    ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P3C3_CHECK VARCHAR NOT NULL DEFAULT 'false'";
	    	    db.execSQL(ALTER_CONTACTS_TABLE);
	    	    
	    	    ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P3C3_PORT BIGINT NOT NULL DEFAULT(0)";
	    	    db.execSQL(ALTER_CONTACTS_TABLE);
	    	    
	    	    ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P3C4_CHECK VARCHAR NOT NULL DEFAULT 'false'";
	    	    db.execSQL(ALTER_CONTACTS_TABLE);
	    	    
	    	    ALTER_CONTACTS_TABLE = "ALTER TABLE UnitSettings ADD COLUMN P3C4_PORT BIGINT NOT NULL DEFAULT(0)";
	    	    db.execSQL(ALTER_CONTACTS_TABLE);
	    	}
	    	catch(Exception e)
	    	{
	    	    Log.w(AppSecGlobals.TAG, AppSecGlobals.APP_NAME+" DB UPDATE: alter UNIT SETTINGS error: "+e.getLocalizedMessage());
	    	}
	    }
	    
	    if ( oldVersion < 2050001 && newVersion >= 2050001 )
	    {
	    	try
	    	{
	    	    Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME+" DB UPDATE: alter SHOW_NOTIF column of UNIT SETTINGS table from version "+oldVersion+" to "+newVersion);
	    	    // Unlike the CHECK columns, SHOW_NOTIF defaults to 'true', so rows that existed
	    	    // before this block run read back with notifications shown.
	    	    String ALTER_UNIT_TABLE = "ALTER TABLE UnitSettings ADD COLUMN SHOW_NOTIF VARCHAR NOT NULL DEFAULT 'true'";
	    	    db.execSQL(ALTER_UNIT_TABLE);
	    	}
	    	catch(Exception e)
	    	{
	    	    Log.w(AppSecGlobals.TAG, AppSecGlobals.APP_NAME+" DB UPDATE: alter SHOW_NOTIF column of UNIT SETTINGS error: "+e.getLocalizedMessage());
	    	}
	    }
	}
	
	// Adding a new unit or updating an existing one
	public void insertUnit(UnitSettingElement unit) 
	{
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		// The same _ID value is used as the key in the update's WHERE clause below, so an insert
		// and a later update of the same element target the same row.
		values.put("UNIT_ID", Long.valueOf(unit._ID));
		values.put("NAME", unit.name);
		values.put("DEVID", unit.deviceId);
		values.put("DEVPWD", unit.devicePwd);
		values.put("SERVIP", unit.serverIp);
		values.put("SERVPORT", unit.serverPort);
		values.put("REMSERVIP", unit.remserverIp);
		values.put("REMSERVPORT", unit.remserverPort);
		values.put("BGPWD", unit.bridgePwd);
		values.put("BGSERVIP", unit.bridgeServerIp);
		values.put("BGSERVPORT", unit.bridgeServerPort);
		values.put("BGREMSERVIP", unit.bridgeRemServerIp);
		values.put("BGREMSERVPORT", unit.bridgeRemServerPort);
		// SSL and check flags are stored as the text "true" or "false". The readers turn them back
		// into booleans by comparing with "true", so any other stored text reads as false.
		values.put("BGSERVSSL", (unit.bridgeServerSSL ? "true":"false"));
		values.put("PALIP0PORT", unit.remPalip0Port);
		values.put("PALIP1PORT", unit.remPalip1Port);
		values.put("PALIP0STR", unit.remStream0Port);
		values.put("PALIP1STR", unit.remStream1Port);
		values.put("CSP0PORT", unit.remCsp0Port);
		values.put("CSP1PORT", unit.remCsp1Port);
		
		// These six columns come from the 2040101 block of alterTable and sit at cursor positions
		// 40 to 45 in onCreate.
		values.put("PALIP2PORT", unit.remPalip2Port);
		values.put("PALIP3PORT", unit.remPalip3Port);
		values.put("PALIP2STR", unit.remStream2Port);
		values.put("PALIP3STR", unit.remStream3Port);
		values.put("CSP2PORT", unit.remCsp2Port);
		values.put("CSP3PORT", unit.remCsp3Port);
		
		values.put("REMBITRATE", unit.remBitrate);
		values.put("WEBSERVPORT", unit.webServerPort);
		values.put("WEBSERVSSL", (unit.webServerSSL ? "true":"false"));
		// DB_VERSION is copied from the element as supplied. Nothing in this class computes or
		// checks it.
		values.put("DB_VERSION", unit.dbVersion);
	    
		values.put("P0C1_CHECK", (unit.pal0_cam1_check ? "true":"false"));
		values.put("P0C1_PORT", unit.pal0_cam1_port);
		values.put("P0C2_CHECK", (unit.pal0_cam2_check ? "true":"false"));
		values.put("P0C2_PORT", unit.pal0_cam2_port);
		values.put("P0C3_CHECK", (unit.pal0_cam3_check ? "true":"false"));
		values.put("P0C3_PORT", unit.pal0_cam3_port);
		values.put("P0C4_CHECK", (unit.pal0_cam4_check ? "true":"false"));
		values.put("P0C4_PORT", unit.pal0_cam4_port);
		
		values.put("P1C1_CHECK", (unit.pal1_cam1_check ? "true":"false"));
		values.put("P1C1_PORT", unit.pal1_cam1_port);
		values.put("P1C2_CHECK", (unit.pal1_cam2_check ? "true":"false"));
		values.put("P1C2_PORT", unit.pal1_cam2_port);
		values.put("P1C3_CHECK", (unit.pal1_cam3_check ? "true":"false"));
		values.put("P1C3_PORT", unit.pal1_cam3_port);
		values.put("P1C4_CHECK", (unit.pal1_cam4_check ? "true":"false"));
		values.put("P1C4_PORT", unit.pal1_cam4_port);
		
		values.put("P2C1_CHECK", (unit.pal2_cam1_check ? "true":"false"));
		values.put("P2C1_PORT", unit.pal2_cam1_port);
		values.put("P2C2_CHECK", (unit.pal2_cam2_check ? "true":"false"));
		// pal2_cam2_port is stored under P212_PORT, matching the column name used by onCreate and
		// alterTable.
		values.put("P212_PORT", unit.pal2_cam2_port);
		values.put("P2C3_CHECK", (unit.pal2_cam3_check ? "true":"false"));
		values.put("P2C3_PORT", unit.pal2_cam3_port);
		values.put("P2C4_CHECK", (unit.pal2_cam4_check ? "true":"false"));
		values.put("P2C4_PORT", unit.pal2_cam4_port);
		
		values.put("P3C1_CHECK", (unit.pal3_cam1_check ? "true":"false"));
		values.put("P3C1_PORT", unit.pal3_cam1_port);
		values.put("P3C2_CHECK", (unit.pal3_cam2_check ? "true":"false"));
		values.put("P3C2_PORT", unit.pal3_cam2_port);
		values.put("P3C3_CHECK", (unit.pal3_cam3_check ? "true":"false"));
		values.put("P3C3_PORT", unit.pal3_cam3_port);
		values.put("P3C4_CHECK", (unit.pal3_cam4_check ? "true":"false"));
		values.put("P3C4_PORT", unit.pal3_cam4_port);
		
		values.put("SHOW_NOTIF", (unit.showNotifs) ? "true":"false");

		// Inserting or updating row
		 try{
			// getUnitsById runs its own query through the same helper and returns null only when
			// no row matches. That choice decides between insert and update.
			if( getUnitsById(unit._ID) == null){
				// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and
				// the log shows this value as is.
				long res = db.insert("UnitSettings", null,values);
				Log.d(AppSecGlobals.TAG, AppSecGlobals.APP_NAME+" DB UPDATE: Inserted row "+res+" id:"+unit._ID + " name:"+unit.name+ " ip:"+unit.serverIp);
			}
			else
			{
				// update returns the number of rows changed. Because UNIT_ID is the primary key,
				// this is normally 1.
				long res = db.update("UnitSettings", values,"UNIT_ID = ?",new String[] { String.valueOf(unit._ID) });
				Log.d(AppSecGlobals.TAG, AppSecGlobals.APP_NAME+" DB UPDATE: Updated row "+res+" id:"+unit._ID + " name:"+unit.name+ " ip:"+unit.serverIp);
			}
		 }catch(Exception e)
		 {
			 // Exceptions from the lookup, insert or update are printed and swallowed. The caller
			 // gets no signal that the write failed.
			 e.printStackTrace();
		 }
		// debugDb has an empty body, so this call has no effect on the stored data.
		debugDb();
	}

	// Deleting single unit
	public void delUnit(long id) 
	{
		SQLiteDatabase db = this.getWritableDatabase();
		// A delete whose id matches no row removes nothing and does not throw. The log line below
		// is printed either way.
		db.delete("UnitSettings", "UNIT_ID = ?",new String[] { String.valueOf(id) });
		Log.d(AppSecGlobals.TAG, AppSecGlobals.APP_NAME+" DB UPDATE: Deleted row with id:"+id);
		
		debugDb();
	}
	
	
	// Getting All Units
	public Vector<UnitSettingElement> getAllUnits() {
		// Stays empty when the table has no rows, so callers get an empty Vector rather than null.
		Vector<UnitSettingElement> res = new Vector<UnitSettingElement>();
		String selectQuery = "SELECT * FROM UnitSettings";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do 
			{
				// The constructor's arguments follow a different order from the columns. Columns 0
				// to 19 come first, then 40 to 45, then 20 to 23, then check/port pairs 24 to 39,
				// then 46 to 61, then 62. For example, the 21st argument is column 40, PALIP2PORT.
				// A NULL in a camera CHECK column reads as false, but columns 13, 22 and 62 are
				// dereferenced directly, so a NULL there throws NullPointerException out of this
				// method.
				UnitSettingElement u = new UnitSettingElement(cursor.getLong(0), cursor.getString(1), cursor.getInt(2),
						cursor.getInt(3), cursor.getString(4), cursor.getInt(5), cursor.getString(6), 
						cursor.getInt(7),cursor.getString(8),cursor.getString(9), cursor.getInt(10),
						cursor.getString(11),cursor.getInt(12),cursor.getString(13).equals("true"),cursor.getInt(14),cursor.getInt(15),
						cursor.getInt(16),cursor.getInt(17),cursor.getInt(18),cursor.getInt(19),cursor.getInt(40),cursor.getInt(41),
						cursor.getInt(42),cursor.getInt(43),cursor.getInt(44),cursor.getInt(45),
						cursor.getInt(20),cursor.getInt(21),cursor.getString(22).equals("true"),cursor.getInt(23),(cursor.getString(24) != null ? cursor.getString(24).equals("true") : false),
						cursor.getInt(25),(cursor.getString(26)!= null ?cursor.getString(26).equals("true") : false),cursor.getInt(27),(cursor.getString(28) != null ? cursor.getString(28).equals("true"): false),
						cursor.getInt(29),(cursor.getString(30)!= null ?cursor.getString(30).equals("true") : false),cursor.getInt(31),(cursor.getString(32) != null ? cursor.getString(32).equals("true"): false),
						cursor.getInt(33),(cursor.getString(34)!= null ?cursor.getString(34).equals("true") : false),cursor.getInt(35),(cursor.getString(36) != null ? cursor.getString(36).equals("true"): false),
						cursor.getInt(37),(cursor.getString(38)!= null ?cursor.getString(38).equals("true") : false),cursor.getInt(39),
						(cursor.getString(46) != null ? cursor.getString(46).equals("true") : false),cursor.getInt(47),(cursor.getString(48)!= null ?cursor.getString(48).equals("true") : false),
						cursor.getInt(49),(cursor.getString(50) != null ? cursor.getString(50).equals("true"): false),cursor.getInt(51),(cursor.getString(52)!= null ?cursor.getString(52).equals("true") : false),
						cursor.getInt(53),(cursor.getString(54) != null ? cursor.getString(54).equals("true"): false),cursor.getInt(55),(cursor.getString(56)!= null ?cursor.getString(56).equals("true") : false),
						cursor.getInt(57),(cursor.getString(58) != null ? cursor.getString(58).equals("true"): false),cursor.getInt(59),(cursor.getString(60)!= null ?cursor.getString(60).equals("true") : false),
						cursor.getInt(61),(cursor.getString(62).equals("true")));
				
				// Adding unit to list
				res.add(u);
			} while (cursor.moveToNext());
		}
		
		// Only the cursor is closed. The database object stays owned by the helper, which reuses
		// it on later calls.
		cursor.close();
		// return unit list
		return res;
	}

	// Getting units with the given name
	public Vector<UnitSettingElement> getUnitsByName(String name) {
		Vector<UnitSettingElement> res = new Vector<UnitSettingElement>();
		// The name is bound as a parameter, so quotes inside it are not treated as SQL.
		String selectQuery = "SELECT * FROM UnitSettings WHERE NAME= ?";

		SQLiteDatabase db = this.getReadableDatabase();
		// String.valueOf turns a null name into the text "null", so a null argument matches rows
		// whose NAME is literally "null".
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(name) });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do 
			{
				// Uses the same argument-to-column mapping as getAllUnits, but with no null
				// guards. A NULL in any CHECK column, in 13, 22 or 62 makes equals throw
				// NullPointerException.
				UnitSettingElement u = new UnitSettingElement(cursor.getLong(0), cursor.getString(1), cursor.getInt(2),
						cursor.getInt(3), cursor.getString(4), cursor.getInt(5), cursor.getString(6), 
						cursor.getInt(7),cursor.getString(8),cursor.getString(9), cursor.getInt(10),
						cursor.getString(11),cursor.getInt(12),cursor.getString(13).equals("true"),cursor.getInt(14),cursor.getInt(15),
						cursor.getInt(16),cursor.getInt(17),cursor.getInt(18),cursor.getInt(19),cursor.getInt(40),cursor.getInt(41),
						cursor.getInt(42),cursor.getInt(43),cursor.getInt(44),cursor.getInt(45),
						cursor.getInt(20),cursor.getInt(21),cursor.getString(22).equals("true"),cursor.getInt(23),cursor.getString(24).equals("true"),
						cursor.getInt(25),cursor.getString(26).equals("true"),cursor.getInt(27),cursor.getString(28).equals("true"),
						cursor.getInt(29),cursor.getString(30).equals("true"),cursor.getInt(31),cursor.getString(32).equals("true"),
						cursor.getInt(33),cursor.getString(34).equals("true"),cursor.getInt(35),cursor.getString(36).equals("true"),
						cursor.getInt(37),cursor.getString(38).equals("true"),cursor.getInt(39),cursor.getString(46).equals("true"),
						cursor.getInt(47),cursor.getString(48).equals("true"),cursor.getInt(49),cursor.getString(50).equals("true"),
						cursor.getInt(51),cursor.getString(52).equals("true"),cursor.getInt(53),cursor.getString(54).equals("true"),
						cursor.getInt(55),cursor.getString(56).equals("true"),cursor.getInt(57),cursor.getString(58).equals("true"),
						cursor.getInt(59),cursor.getString(60).equals("true"),cursor.getInt(61),cursor.getString(62).equals("true"));
				
				// Adding unit to list
				res.add(u);
			} while (cursor.moveToNext());
		}
		
		cursor.close();

		// return unit list
		return res;
	}

	// Getting single unit
	public UnitSettingElement getUnitsById(long id) {
		UnitSettingElement res = null;
		// The id is placed in the SQL as quoted text. Because UNIT_ID has INTEGER affinity, SQLite
		// converts '42' to 42 before comparing, so the match is numeric.
		String selectQuery = "SELECT * FROM UnitSettings WHERE UNIT_ID='"+id+"'";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		// the last matching row wins
		if (cursor.moveToFirst()) {
			do 
			{
				// Each pass replaces res, so if several rows matched, the last one wins. Since
				// UNIT_ID is the primary key, normally at most one row matches.
				res = new UnitSettingElement(cursor.getLong(0), cursor.getString(1), cursor.getInt(2),
						cursor.getInt(3), cursor.getString(4), cursor.getInt(5), cursor.getString(6), 
						cursor.getInt(7),cursor.getString(8),cursor.getString(9), cursor.getInt(10),
						cursor.getString(11),cursor.getInt(12),cursor.getString(13).equals("true"),cursor.getInt(14),cursor.getInt(15),
						cursor.getInt(16),cursor.getInt(17),cursor.getInt(18),cursor.getInt(19),cursor.getInt(40),cursor.getInt(41),
						cursor.getInt(42),cursor.getInt(43),cursor.getInt(44),cursor.getInt(45),
						cursor.getInt(20),cursor.getInt(21),cursor.getString(22).equals("true"),
						cursor.getInt(23),(cursor.getString(24) != null?cursor.getString(24).equals("true"):false),
						cursor.getInt(25),(cursor.getString(26) != null ?cursor.getString(26).equals("true"):false),
						cursor.getInt(27),(cursor.getString(28) != null?cursor.getString(28).equals("true"):false),
						cursor.getInt(29),(cursor.getString(30) != null ?cursor.getString(30).equals("true"):false),
						cursor.getInt(31),(cursor.getString(32) != null?cursor.getString(32).equals("true"):false),
						cursor.getInt(33),(cursor.getString(34) != null ?cursor.getString(34).equals("true"):false),
						cursor.getInt(35),(cursor.getString(36) != null?cursor.getString(36).equals("true"):false),
						cursor.getInt(37),(cursor.getString(38) != null ?cursor.getString(38).equals("true"):false),
						cursor.getInt(39),(cursor.getString(46) != null?cursor.getString(46).equals("true"):false),
						cursor.getInt(47),(cursor.getString(48) != null ?cursor.getString(48).equals("true"):false),
						cursor.getInt(49),(cursor.getString(50) != null?cursor.getString(50).equals("true"):false),
						cursor.getInt(51),(cursor.getString(52) != null ?cursor.getString(52).equals("true"):false),
						cursor.getInt(53),(cursor.getString(54) != null?cursor.getString(54).equals("true"):false),
						cursor.getInt(55),(cursor.getString(56) != null ?cursor.getString(56).equals("true"):false),
						cursor.getInt(57),(cursor.getString(58) != null?cursor.getString(58).equals("true"):false),
						cursor.getInt(59),(cursor.getString(60) != null ?cursor.getString(60).equals("true"):false),
						cursor.getInt(61),cursor.getString(62).equals("true"));
			} while (cursor.moveToNext());
		}
		
		cursor.close();

		// return the unit, or null if none was found
		return res;
	}

	/**
	 * Has an empty body. It is called after every insert, update and delete.
	 */
	void debugDb()
	{
	}


	/**
	 * SQLiteOpenHelper calls this when the database file has no schema version yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		try
		{
			// The trailing numbers give each column's cursor index under SELECT *. The readers
			// rely on this exact order, and ALTER TABLE ADD COLUMN always appends at the end.
			String CREATE_CONTACTS_TABLE = "CREATE TABLE UnitSettings("
					+"UNIT_ID BIGINT PRIMARY KEY," // 0
					+"NAME TEXT," //1
					+"DEVID INTEGER," //2
					+"DEVPWD INTEGER," //3
					+"SERVIP TEXT," //4
					+"SERVPORT INTEGER," //5
					+"REMSERVIP TEXT," //6
					+"REMSERVPORT INTEGER," //7
					+"BGPWD TEXT," //8
					+"BGSERVIP TEXT," //9
					+"BGSERVPORT INTEGER," //10
					+"BGREMSERVIP TEXT," //11
					+"BGREMSERVPORT INTEGER," //12
					+"BGSERVSSL TEXT," //13
					+"PALIP0PORT INTEGER," //14
					+"PALIP1PORT INTEGER," //15
					+"PALIP0STR INTEGER," //16
					+"PALIP1STR INTEGER," //17
					+"CSP0PORT INTEGER," //18
					+"CSP1PORT INTEGER," //19
					+"REMBITRATE INTEGER," //20
					+"WEBSERVPORT INTEGER," //21
					+"WEBSERVSSL TEXT," //22
					+"DB_VERSION INTEGER," //23
					+"P0C1_CHECK TEXT," //24
					+"P0C1_PORT INTEGER," //25
					+"P0C2_CHECK TEXT," //26
					+"P0C2_PORT INTEGER," //27
					+"P0C3_CHECK TEXT," //28
					+"P0C3_PORT INTEGER," //29
					+"P0C4_CHECK TEXT," //30
					+"P0C4_PORT INTEGER," //31
					+"P1C1_CHECK TEXT," //32
					+"P1C1_PORT INTEGER," //33
					+"P1C2_CHECK TEXT," //34
					+"P1C2_PORT INTEGER," //35
					+"P1C3_CHECK TEXT," //36
					+"P1C3_PORT INTEGER," //37
					+"P1C4_CHECK TEXT," //38
					+"P1C4_PORT INTEGER," //39
					
					+"PALIP2PORT INTEGER," //40
					+"PALIP3PORT INTEGER," //41
					+"PALIP2STR INTEGER," //42
					+"PALIP3STR INTEGER," //43
					+"CSP2PORT INTEGER," //44
					+"CSP3PORT INTEGER," //45
					+"P2C1_CHECK TEXT," //46
					+"P2C1_PORT INTEGER," //47
					+"P2C2_CHECK TEXT," //48
					+"P212_PORT INTEGER," //49
					+"P2C3_CHECK TEXT," //50
					+"P2C3_PORT INTEGER," //51
					+"P2C4_CHECK TEXT," //52
					+"P2C4_PORT INTEGER," //53
					+"P3C1_CHECK TEXT," //54
					+"P3C1_PORT INTEGER," //55
					+"P3C2_CHECK TEXT," //56
					+"P3C2_PORT INTEGER," //57
					+"P3C3_CHECK TEXT," //58
					+"P3C3_PORT INTEGER," //59
					+"P3C4_CHECK TEXT," //60
					+"P3C4_PORT INTEGER," //61
					
					+"SHOW_NOTIF TEXT" //62
					+" )";
			db.execSQL(CREATE_CONTACTS_TABLE);
		}
		catch(Exception e)
		{
		    // Any exception from CREATE TABLE is treated as an already existing table, and the
		    // code moves on to alterTable.
		    Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME+" DB CREATION: creation of UNIT SETTINGS table failed: already exists");
		    // If the versionCode lookup fails, v stays 1 and alterTable(db, 1, 1) runs no block,
		    // since every threshold is above 1.
		    int v = 1;
		    try
		    {
		    	// The package versionCode of the context returned by AppSecEngine.getCurrentCtx
		    	// becomes newVersion for alterTable.
		    	v = AppSecEngine.getCurrentCtx().getPackageManager().getPackageInfo(AppSecEngine.getCurrentCtx().getPackageName(), 0).versionCode;
		    }
		    catch(Exception excp)
		    {}
		    // Passing 1 as oldVersion attempts every block whose threshold is at most v. For
		    // example, with versionCode 2050001 all four blocks are attempted. A column that
		    // already exists makes ADD COLUMN throw, which abandons the rest of that block.
		    alterTable(db, 1,v);
		}
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS UnitSettings");

		// Create tables again
		onCreate(db);
	}
}
