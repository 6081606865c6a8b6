/*
 * Stores install records for games in one SQLite table, install_info, inside the app's private
 * data directory, and offers small queries and updates over it. Each row links a game id to a
 * package name, an install state (stateinfo), an open state, an APK name, a download URL and a
 * downloaded size, with state values from InstallStateCodes. Neither game_id nor packname is
 * unique, so updates by game id touch every matching row and single-value getters return the last
 * matching row read. List getters read every row and filter by state in Java.
 */
package com.example.installer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.example.gfamilymark.InstallStateCodes;

import java.util.ArrayList;
import java.util.List;

public class InstallDao {
	private SQLiteDatabase database;
	
	public  InstallDao( Context context) {
		
		// The database file is managerapkplus.db under /data/data/<package name>/, opened or
		// created when the DAO is constructed; the create statement does nothing if the table
		// already exists.
		String root = "/data/data/"+context.getPackageName()+"/";
		database= SQLiteDatabase.openOrCreateDatabase(root+"managerapkplus.db",null);
		database.execSQL("create table If not exists install_info(_id integer PRIMARY KEY AUTOINCREMENT,game_id integer,stateinfo integer,openstate integer,packname char,apkname char,downurl char,downsize integer)");
		
	}
	
	 //return apk name
	 public String getApkNameByPackName( String  packname )
	   {
	     	Cursor cursor = database.rawQuery("select apkname from install_info where packname=?",new String[]{packname});
	     	String apkname=null;
	        // The loop keeps overwriting, so the result is the last row read, or null when no row
	        // matches.
	        while (cursor.moveToNext()) {
	        	apkname = cursor.getString(0);
	        
	        }
	        cursor.close();
	    	return apkname;
	        
	   }
	 // return game id  list
	 public List<Integer> getInstalledGameIds()
	 {
		 	List<Integer> gameids = new ArrayList<Integer>();
	    	Cursor cursor = database.rawQuery("select game_id,stateinfo  from install_info",null);
	        while (cursor.moveToNext()) {
	        	// Only rows in the installed state are listed; rows in other states are read and
	        	// skipped.
	        	if(cursor.getInt(1)==InstallStateCodes.STATE_INSTALLED)
	        	 gameids.add(cursor.getInt(0));
	        }
	        cursor.close();
	    	return gameids;
	 }
    
  //set open state
    public void setOpenState(int openstateInfo,int game_id)
    {
    	// Like setStateInfo, this changes every row sharing the game id.
    	database.execSQL("update install_info set openstate=? where game_id=?",new Object[]{openstateInfo,game_id});
    }
    
   
	 //insert one install record
	 public void insertInstallInfo( int game_id,int stateinfo,int openstate,String packname, String apkname,String downurl,int downsize)
	 {
		 // Adds a new row on every call; callers that need one row per game can check isAbsent
		 // first.
		 database.execSQL("insert into install_info(game_id,stateinfo,openstate,packname,apkname,downurl,downsize) values (?,?,?,?,?,?,?)",new Object[]{game_id,stateinfo,openstate,packname,apkname,downurl,downsize});
	 }
	 public void setStateByPackName(int stateinfo,String packname)
	 {
		 database.execSQL("update install_info set stateinfo=? where packname=?",new Object[]{stateinfo,packname});
	 }
	 public boolean isAbsent(int gameid)
	 {
	      	Cursor cursor = database.rawQuery("select count(*)  from install_info where game_id=?", new String[]{Integer.toString(gameid)});
			cursor.moveToFirst();
			// count(*) always yields exactly one row, so moveToFirst never lands on an empty
			// cursor.
			int count = cursor.getInt(0);
			cursor.close();
			if(count==0)
				return true;
			else
				return false;
		   }
	 public int getStateInfo(int game_id)
	 {
		 	// NONE is returned when no row has this game id.
		 	int state=InstallStateCodes.NONE;
	    	Cursor cursor = database.rawQuery("select stateinfo from install_info where game_id=?",new String[]{Integer.toString(game_id)});
	        while (cursor.moveToNext()) {
	        	state = cursor.getInt(0);
	        }
	        
	        cursor.close();
	    	return state;
	 }
   
   // return package name list
	 public List<String> getInstalledPackNames()
	 {
		 	List<String> packnames= new ArrayList<String>();
	    	Cursor cursor = database.rawQuery("select packname,stateinfo  from install_info",null);
	        while (cursor.moveToNext()) {
	        	// Only package names of installed-state rows are listed; ApkSyncManager compares
	        	// these with the apps on the device.
	        	if(cursor.getInt(1)==InstallStateCodes.STATE_INSTALLED)
	        		packnames.add(cursor.getString(0));
	        }
	        cursor.close();
	    	return packnames;
    
	 }
	    
	    public void setDownSize(int downsize,int game_id)
	    {
	    	database.execSQL("update install_info set downsize=? where game_id=?",new Object[]{downsize,game_id});
	    }
	    public void  deleteByPackName(String packname)
	    {
	    	// Deletes every row with this package name, whatever its state.
	    	database.delete("install_info","packname=?",new String[]{packname});
	    }
	    public String getPackName(int gameid)
	    {
	    	// Logs each packname read and returns the last one, or null when none match.
	    	Cursor cursor = database.rawQuery("select packname from install_info where game_id=?",new String[]{Integer.toString(gameid)});
	    	String packname=null;
	        while (cursor.moveToNext()) {
	        	packname=cursor.getString(0);
	        	Log.i("Dao", "packname="+packname );
	        }
	        cursor.close();
	    	return packname;
	    	 
	    }
	    public List<Integer> getActiveGameIds()
	    {
	    	List<Integer> gameids = new ArrayList<Integer>();
	    	
	    	Cursor cursor = database.rawQuery("select game_id,stateinfo from install_info", null);
	        while (cursor.moveToNext()) {
	        	// Downloading, paused and waiting all count as active, unlike
	        	// getDownloadingGameIds, which keeps only downloading rows.
	        	if(cursor.getInt(1)==InstallStateCodes.STATE_DOWNLOADING||
	        			cursor.getInt(1)==InstallStateCodes.STATE_PAUSED||
	  	        		cursor.getInt(1)==InstallStateCodes.STATE_WAITING)
	        	 gameids.add(cursor.getInt(0));
	        }
	        cursor.close();
	    	return gameids;
	    }
    public void setStateInfo(int state,int game_id)
    {
    	// ApkSyncManager.resetStates uses this to move each downloading game to paused.
    	database.execSQL("update install_info set stateinfo=? where game_id=?",new Object[]{state,game_id});
    }
  //return down url
	    public String getDownUrl(int gameid)
	    {
	    	
	    	Cursor cursor = database.rawQuery("select downurl from install_info where game_id=?",new String[]{Integer.toString(gameid)});
	    	String downurl=null;
	        while (cursor.moveToNext()) {
	        	
	        	downurl=cursor.getString(0);
	        	Log.i("Dao", "downurl="+downurl );
	        }
	        cursor.close();
	    	return downurl;
	    	 
	    }
	    public List<Integer> getDownloadingGameIds()
		 {
			 	List<Integer> gameids = new ArrayList<Integer>();
		    	Cursor cursor = database.rawQuery("select game_id,stateinfo from install_info",null);
		        while (cursor.moveToNext()) {
		        	if(cursor.getInt(1)==InstallStateCodes.STATE_DOWNLOADING)
		        	 gameids.add(cursor.getInt(0));
		        }
		        cursor.close();
		    	return gameids;
		 }
	    public int getDownSize(int gameid)
	    {
	    	Cursor cursor = database.rawQuery("select downsize from install_info where game_id=?",new String[]{Integer.toString(gameid)});
	    	// Stays 0 when no row matches, the same result as a recorded size of 0.
	    	int downsize=0;
	        while (cursor.moveToNext()) {
	        	
	        	downsize=cursor.getInt(0);
	        	Log.i("Dao", "downsize="+downsize );
	        }
	        cursor.close();
	    	return downsize;
	    	 
	    }
	    public List<Integer> getGameIdsOpened()
		 {
			 	List<Integer> gameids = new ArrayList<Integer>();
		    	// Filters on openstate, not stateinfo, so records in any install state are
		    	// included.
		    	Cursor cursor = database.rawQuery("select game_id,openstate from install_info",null);
		        while (cursor.moveToNext()) {
		        	if(cursor.getInt(1)==InstallStateCodes.OPEN_STATE_OPENED)
		        	 gameids.add(cursor.getInt(0));
		        }
		        cursor.close();
		    	return gameids;
		 }
	    public String getApkNameByGameId( int  gameid )
	    {
	     	Cursor cursor = database.rawQuery("select apkname from install_info where game_id=?",new String[]{Integer.toString(gameid)});
	     	String apkname=null;
	        while (cursor.moveToNext()) {
	        	apkname = cursor.getString(0);
	        
	        }
	        cursor.close();
	    	return apkname;
	        
	    }
	}
