/*
 * Asks the update server for the newest app version and, if it is higher than the installed one,
 * posts message 12289 carrying "local:server" version text to the handler. The handler, progress,
 * cancelled, folderName and apkUrl fields are package-private because ApkDownloadTask reads and
 * writes them while it runs. checkForUpdate must have stored apkUrl before startDownload is
 * called, since the task downloads from that field.
 */
package com.example.installer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.publicgfamilymark.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkUpdateChecker {
	static String TAG = "UpdateApk";
	private Context context;
	private String versionName;
	Handler handler;
	int progress;
	boolean cancelled = false;
	String folderName = "GfamilyMark";
	String apkUrl;

	public ApkUpdateChecker(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;

	}

	private String getLocalVersionName() throws PackageManager.NameNotFoundException {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(
				context.getPackageName(), 0);
		Log.i(TAG, "versionName=" + packInfo.versionName + "verionCode="
				+ packInfo.versionCode);
		// Also caches the name in versionName, which checkForUpdate puts in its message, so this
		// call must come before that message is built.
		versionName=packInfo.versionName;
		return packInfo.versionName;
	}

	public boolean checkForUpdate() {
		try {
			URL url;
			String turl = "";
			String versionFromServer = "";
			turl = (context.getResources().getString(R.string.soft_updating_url));
			url = new URL(turl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			conn.setRequestProperty("User-Agent",
					"Mozilla/5.0 (X11; Linux x86_64; rv:23.0) Gecko/20100101 Firefox/23.0");
			InputStream inputStream = conn.getInputStream();
			StringBuffer buffer = new StringBuffer();
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream);
			BufferedReader reader = new BufferedReader(inputStreamReader);
			try {
				String newLine;
				while (true) {
					newLine = reader.readLine();
					if (newLine == null)
						break;
					buffer.append(newLine);
				}
				inputStreamReader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			inputStream.close();

			JSONArray contents = null;
			try {
				JSONObject json = new JSONObject(buffer.toString());

				contents = json.getJSONArray("contents");

				// Only the last entry of contents counts, because each pass overwrites both the
				// server version and apkUrl.
				for (int k = 0; k < contents.length(); k++) {
					JSONObject ob = (JSONObject) contents.opt(k);
					versionFromServer = ob.getString("gameVersion");
					apkUrl = ob.getString("gameApkUrl");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// version strings are compared part by part, each part as a number
			String[] items=versionFromServer.split("\\.");
			String[] localItems=getLocalVersionName().split("\\.");
			int diff=0;
			// Parts are compared as integers from the left, and a missing part counts as 0: 1.2.10
			// against 1.2.9 gives 10 > 9, an update, while 1.2 against 1.2.0 ties and returns
			// false. A non-numeric part throws and falls to the catch below, which returns false.
			for (int i = 0; diff == 0 && i < Math.max(items.length, localItems.length); i++) {
				diff=Integer.compare(i < items.length ? Integer.parseInt(items[i]) : 0,
						i < localItems.length ? Integer.parseInt(localItems[i]) : 0);
			}
			if (diff > 0) {
				Log.i(TAG, "版本号不通,提示用户升级 ");
				Message msg = new Message();
				msg.what=12289;
				msg.obj=versionName+":"+versionFromServer;
				handler.sendMessage(msg);
				return true;
			} else {
				Log.i(TAG, "版本号低相同");
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;

	}
	
	public void startDownload(){
		// Returns at once; progress and completion arrive later as handler messages from the new
		// thread.
		ApkDownloadTask task=new ApkDownloadTask(this);
		task.start();	
	}

	
}
