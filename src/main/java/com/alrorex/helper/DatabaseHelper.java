/*
 * SQLite helper that stores string key-value pairs and chat messages in two tables. Each public
 * read or write opens the writable database, and if the call throws, it passes the error to
 * handleError and retries once. handleError recreates a table when the error message names it as
 * missing. A change in Config.DATABASE_VERSION drops and recreates both tables, so stored rows do
 * not survive an upgrade.
 */
package com.alrorex.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
    private String TAG="@DatabaseHelper";
	static final String DB_NAME = "SHOLOGUTI.DB";
	// Database Table Info
	public final String TABLE_KEY_VALUE ="key_value_pairs";
	public final String TABLE_MESSAGE ="message_table";
	// Columns_Key_Value
	public final String KEY ="keyname";
	public final String VALUE ="itemvalue";
	// Columns_Message
	public final String AT ="_at";
	public final String MESSAGE ="_message";
	public final String SENDER ="_sender";
	public final String RECIPIENT ="_recipient";
	public final String ID ="_id";
	public final String IS_READ ="_isread";
	
		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, Config.DATABASE_VERSION);
			
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Drops are wrapped because the tables do not exist yet on a fresh database, and the
			// create helpers likewise swallow failures.
			try{
				db.execSQL("DROP TABLE "+TABLE_KEY_VALUE);
			}catch(Exception e){}
			try{
				db.execSQL("DROP TABLE "+TABLE_MESSAGE);
			}catch(Exception e){}
			createKeyValueTable(db);
			createMessageTable(db);	
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every upgrade discards all rows, whatever the old and new versions are.
			onCreate(db);
		}
		
		private void createKeyValueTable(SQLiteDatabase db){
			try{
				// There is no key constraint, so direct inserts can repeat a key; updateValueByKey
				// avoids this by updating first.
				db.execSQL("create table "+TABLE_KEY_VALUE+" ("+KEY+" TEXT, "+VALUE+" TEXT)");
			}catch(Exception e){}
		}
		
		
		private void createMessageTable(SQLiteDatabase db){
			try{
				db.execSQL("create table "+TABLE_MESSAGE+"  ("+ID+" integer primary key autoincrement,"+SENDER+" TEXT, "+RECIPIENT+" TEXT, "+IS_READ+" INT, "+MESSAGE+" TEXT, "+AT+" LONG)");
			}catch(Exception e){}
		}
		
		/**
		 * Only a "no such table" error leads to a repair. Other errors change nothing here, so the
		 * caller's retry normally fails again.
		 */
		private void handleError(SQLiteDatabase db, Exception e){
			String errorMsg = e.getMessage().toString();
			if(errorMsg.contains("no such table")){
				if(errorMsg.contains(TABLE_MESSAGE)){
					createMessageTable(db);
				}else if(errorMsg.contains(TABLE_KEY_VALUE)){
					createKeyValueTable(db);
				}
			}
		}
		
		/**
		 * Returns an open cursor the caller must close; a failure after the repair propagates to
		 * the caller.
		 */
		public Cursor execute(String query){
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	try{
	    		return db.rawQuery(query, null );
	    	}catch(Exception e){
	    		handleError(db, e);
	    		return db.rawQuery(query, null );
	    	}
	    	
	    }
		
		public void execSQL(String query){
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	try{
	    		db.execSQL(query);
	    	}catch(Exception e){
	    		handleError(db, e);
	    		db.execSQL(query);
	    	}
	    	
	    }
		
		public Boolean insertKeyValue(String key, String value)
	    { 
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	ContentValues cv=new ContentValues();
	    	cv.put(KEY, key);
	    	cv.put(VALUE, value);
	    	long result = 0;
	    	try{
	    		result= db.insert(TABLE_KEY_VALUE, null ,cv);
	    	}catch(Exception e){
	    		handleError(db, e);
	    		result= db.insert(TABLE_KEY_VALUE, null ,cv);
	    	}
	    	if(result==-1)
	        {
	        	return false;
	        }
	        else
	        {
	        	return true;
	        } 
	    }
		
		
		/**
		 * Upsert that rewrites the row for key and inserts one when no row matched. For example,
		 * the first save of EXPERTISE_LEVEL updates 0 rows and falls back to insertKeyValue.
		 */
		public boolean updateValueByKey(String key,String value)
	    {
	        SQLiteDatabase db = this.getWritableDatabase();
	        ContentValues cv = new ContentValues();
	        cv.put(KEY, key);
	        cv.put(VALUE, value);
	        int nr = 0;
	        try{
	        	nr = db.update(TABLE_KEY_VALUE, cv, KEY +"=?", new String[] {key});
	        }catch(Exception e){
	        	handleError(db, e);
	        	try{
	        		nr = db.update(TABLE_KEY_VALUE, cv, KEY +"=?", new String[] {key});
	        	}catch(Exception ee){}
	        }
	        
	        
	        if(nr==0){
	        	return insertKeyValue(key, value);
	        }
	        return true;
	    }
		
		/**
		 * Returns the number of rows removed, which is 0 when the key is absent or both attempts
		 * fail.
		 */
		public Integer deleteDataByKey(String key)
	    {
	        SQLiteDatabase db = this.getWritableDatabase();
	        int deletedCount = 0;
	    	try{
	    		deletedCount =db.delete(TABLE_KEY_VALUE, KEY+" = ?", new String[] {key});    
	    	}catch(Exception e){
	    		handleError(db, e);
	    		try{
	    			deletedCount =db.delete(TABLE_KEY_VALUE, KEY+" = ?", new String[] {key});    
	    		}catch(Exception ee){}
	    	}
	        return deletedCount;
	    }
		
		/**
		 * Returns the value column (index 1) of the first matching row, or null when the key is
		 * absent, and closes the cursor on both paths.
		 */
		public String getValueByKey(String key)
	    { 
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	Cursor res = null;
	    	try{
	    		res = db.rawQuery( "SELECT * FROM "+TABLE_KEY_VALUE+" WHERE "+KEY+"=?", new String[] {String.valueOf(key)} );
	    	}catch(Exception e){
	    		handleError(db, e);
	    		res = db.rawQuery( "SELECT * FROM "+TABLE_KEY_VALUE+" WHERE "+KEY+"=?", new String[] {String.valueOf(key)} );
	    	}
	    	
	    	if (res.getCount() > 0) {
	    		String s = null;
		        res.moveToNext();
	    		s = res.getString(1);
	    		res.close();
	            return s;
	        } else {
	    		res.close();
	            return null;
	        }      
	    }
		
		
		
		public Boolean insertMessage(String from, String to, String message, int isRead)
	    { 
	    	long result=-1;
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	ContentValues cv=new ContentValues();
	    	cv.put(SENDER, from);
	    	cv.put(RECIPIENT, to);
	    	cv.put(MESSAGE, message);	    	
	    	cv.put(IS_READ, isRead);
	    	// The timestamp is in epoch milliseconds, the same unit as the cutoff in
	    	// getMessageByPlayerId.
	    	cv.put(AT, System.currentTimeMillis());
	    	try{
	    		result= db.insert(TABLE_MESSAGE, null ,cv);
	    	}catch(Exception e){
	    		handleError(db, e);
	    		result= db.insert(TABLE_MESSAGE, null ,cv);
	    	}
	    	if(result==-1)
	        {
	        	return false;
	        }
	        else
	        {
	        	return true;
	        } 
	    }
		
		public boolean allMeesageRead(String playerId)
	    {
			int nr = 0;
	        SQLiteDatabase db = this.getWritableDatabase();
	        ContentValues cv = new ContentValues();
	        // Sets IS_READ to 0 on every message whose sender is playerId, and returns true when
	        // at least one row changed.
	        cv.put(IS_READ, 0);
	        try{
	        	nr = db.update(TABLE_MESSAGE, cv, SENDER +"=?", new String[] {playerId});
	        }catch(Exception e){
	        	handleError(db, e);
	        	try{
	        		nr = db.update(TABLE_MESSAGE, cv, SENDER +"=?", new String[] {playerId});
	        	}catch(Exception ee){}
	        }
	        if(nr!=0){
	        	return true;
	        }
	        return false;
	    }
		
		public Cursor getMessageByPlayerId(String playerId, long numDays){
			SQLiteDatabase db = this.getWritableDatabase();
			// The cutoff is now minus numDays in milliseconds; because numDays is long, the
			// product stays in long, so 7 days subtracts 604800000. Matching rows come back oldest
			// first.
			String q = "SELECT * FROM "+TABLE_MESSAGE+" WHERE ("+SENDER+"=? OR "+RECIPIENT+"=?) AND "+AT+" >= "+(System.currentTimeMillis()-(numDays*24*60*60*1000))+" ORDER BY "+AT;
			String[] args = new String[] {String.valueOf(playerId), String.valueOf(playerId)};
	    	try{
	    		return db.rawQuery(q, args );
	    	}catch(Exception e){
	    		handleError(db, e);
	    		return db.rawQuery(q, args );
	    	}
	    	
	    }
}
