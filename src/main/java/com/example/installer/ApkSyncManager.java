/*
 * Keeps the install_info table in line with the user apps actually on the device, using InstallDao
 * for the records and the PackageManager for the device list. removeUninstalledFromDb drops
 * installed-state records whose package is gone. addUntrackedApks collects installed packages that
 * have no record and passes them, comma-joined, to fetchServerApkList, which asks the server about
 * them and inserts a record for each entry returned. resetStates turns every downloading record
 * into a paused one.
 */
package com.example.installer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.example.gfamilymark.InstallStateCodes;
import com.example.publicgfamilymark.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//比较已安装软件和数据库安装信息表，发现不一致就更新数据库以保持两边同步
public class ApkSyncManager {
  
	private  static  String TAG = "SyncInstallApk";
	private Context context;
	private InstallDao installDao;
	public ApkSyncManager(Context context,InstallDao dao){
		this.context=context;
		this.installDao=dao;
	}
	//获得已安装app列表
	public static  List getInstalledUserApps(Context context){ 
		List ret = new ArrayList();
		   List pInfo = context.getPackageManager().getInstalledPackages(0); 
		   for(int i=0; i<pInfo.size(); i++){ 
		   PackageInfo p = (PackageInfo) pInfo.get(i); 
		   // Packages with FLAG_SYSTEM set are left out, so preinstalled system apps take no part
		   // in either sync pass.
		   if((p.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM )<=0) 
		   ret.add(p);
		   } 
		  return ret; 
		   } 
	
	//reset every downloading record to paused
	public void resetStates(){
		List<Integer> list=installDao.getDownloadingGameIds();
		for(Integer gameid:list){
			installDao.setStateInfo(InstallStateCodes.STATE_PAUSED, gameid);
		}
	}
	
	//fetch the apk list of manageplus server
		public void fetchServerApkList(String packageNames){
			try{
			String turl;
			Log.i(TAG, "getServerInstallApk param="+packageNames);
			URL url;
			HttpURLConnection conn = null;
			// The request URL is the soft_install_apj string resource with the comma-separated
			// package names appended directly, without encoding.
			turl=(context.getResources().getString(R.string.soft_install_apj)+packageNames);
			Log.i(TAG, "turl="+turl);
			url = new URL(turl);			
			conn= (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);									
			conn.setRequestProperty("User-Agent",
					"Mozilla/5.0 (X11; Linux x86_64; rv:23.0) Gecko/20100101 Firefox/23.0");
			InputStream inputStream =conn.getInputStream();
			StringBuffer buffer = new StringBuffer();
		    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		    BufferedReader reader = new BufferedReader(inputStreamReader);
		    try {
		     String newLine;
		     while (true) {
		      newLine = reader.readLine();
		      if (newLine == null)
		       break;
		      buffer .append(newLine);
		     }
		     inputStreamReader.close();
		    } catch (Exception e) {
		     e.printStackTrace();
		    }
		    inputStream.close();

			Log.i(TAG, "server list="+buffer .toString());
			
			String versionCode; 
			
			JSONArray contents = null;
			try {		
				JSONObject json= new JSONObject(buffer .toString());
				
					contents = json.getJSONArray("contents");
					 
					for(int k=0;k<contents.length();k++){
						JSONObject ob=(JSONObject) contents.opt(k);
						int gameidInt=ob.getInt("gameID");
						versionCode=ob.getString("gameVersion");
						String apkname=ob.getString("gamePackageName");
						Log.i(TAG, "gameid="+gameidInt+"gameVersion="+versionCode+"apkname="+apkname);
						// Every returned entry becomes an installed, opened record whose packname
						// is the server's gamePackageName, with empty apkname and downurl and
						// downsize 0; no check for an existing row with that game id is made.
						installDao.insertInstallInfo(gameidInt, InstallStateCodes.STATE_INSTALLED, InstallStateCodes.OPEN_STATE_OPENED, apkname, "", "", 0);
					}				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		}
		public void removeUninstalledFromDb(){
			//check each apk,delete from db if is uninstalled
			//删除数据库已删除的软件记录
			boolean found=false;
			List<String> localList=installDao.getInstalledPackNames();
			List<PackageInfo> apklist=getInstalledUserApps(context);
			for(String l:localList){
				 found=false;
				for(PackageInfo p:apklist){ 
					if(p.packageName.equals(l)){
						// Removing the matched app lets each installed package satisfy only one
						// record, so a second record with the same package name goes unmatched and
						// deleteByPackName removes every row with that name; the break right after
						// the removal stops iteration over the changed list.
						apklist.remove(p);
					found=true;
					break;
					}
				}
				if(found==false){
					Log.i(TAG, "not find  delte="+l);
					installDao.deleteByPackName(l);
				}
					
			}
			
		}
	public void addUntrackedApks(){
		boolean found=false;
		//find untracked apk and add to db
		List<String> localList=installDao.getInstalledPackNames();
		Log.i(TAG, "dao list="+localList.toString());
		JSONArray untracked=new JSONArray();
		
		List<PackageInfo> apklist=getInstalledUserApps(context);
		for(PackageInfo p:apklist){ 
			 found=false;
			for(String l:localList){
				
				if(l.equals(p.packageName)){
					// Same one-to-one matching as removeUninstalledFromDb, here consuming the
					// fresh list returned by InstallDao.
					localList.remove(l);
					found=true;
					break;
				}
			}
			if(found==false){
				untracked.put(p.packageName);
			}
		}
		String packageNames=untracked.toString();
		// JSONArray text such as ["a.b","c.d"] loses its brackets and quotes, leaving a.b,c.d;
		// with no untracked apps the request is still sent with nothing appended.
		packageNames=packageNames.substring(1, packageNames.length() - 1).replace("\"","");
		//search for apk exist in serverlist ,and add to dao
		fetchServerApkList(packageNames);
	}
	
	
}
