/*
 * Runs on the activity's looper and turns messages into UI changes. A page load goes 8196 (start,
 * arms a timer), 8194 (progress bar), then 8195 (finish, cancels the timer) or 8197 (error
 * dialog). TimeoutTask sends 8193 when the page is still loading after loadTimeoutMs. 12289 to
 * 12291 drive the update dialog, its download progress and the install screen.
 */
package com.example.gfamilymark;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.example.publicgfamilymark.R;

import java.io.File;
import java.util.Timer;
import java.util.regex.Pattern;

class MainHandler extends Handler { MainHandler(MainActivity activity) {
           this.activity = activity;
       }

       public void handleMessage(Message msg) {
           String status;
           switch (msg.what) {
           case 8193:// load timeout
               activity.loadProgressBar.setVisibility(View.INVISIBLE);
               activity.loadingText.setVisibility(View.INVISIBLE);
               activity.timeoutDialog = new AlertDialog.Builder(activity).setTitle("异常").setMessage("网络连接超时，是否重试？").setNegativeButton("重试", new RetryTimeoutListener(this)).setPositiveButton("退出", new ExitTimeoutListener(this)).create();
               activity.timeoutDialog.setCancelable(false);
               activity.timeoutDialog.show();
               break;
           case 8194:// load progress
               activity.loadProgressBar.setProgress(msg.arg1);
               break;
           case 8196:// page started, arm the load timeout
               activity.webView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.back));
               if (activity.loadTimer != null)
                   activity.loadTimer.cancel();
               // Any earlier timer is cancelled first, so a new page start restarts the full
               // timeout; the 1 ms period has no effect because TimeoutTask cancels itself on its
               // first run.
               activity.loadTimer = new Timer();
               TimeoutTask timeTask = new TimeoutTask(this);
               activity.loadTimer.schedule(timeTask,  activity.loadTimeoutMs, 1);
               break;
           case 8195:// page finished
               // Relies on an earlier 8196 having created loadTimer.
               activity.loadTimer.cancel();
               activity.loadTimer.purge();
               activity.backgroundView.setVisibility(View.INVISIBLE);
               activity.loadProgressBar.setVisibility(View.INVISIBLE);
               activity.loadingText.setVisibility(View.INVISIBLE);
               // Closes a timeout dialog that was shown before the page finished.
               if (activity.timeoutDialog != null) {
            	   activity.timeoutDialog.dismiss();
            	   activity.timeoutDialog = null;
               }
               break;
           case 8197:// load error
               activity.loadProgressBar.setVisibility(View.INVISIBLE);
               activity.loadingText.setVisibility(View.INVISIBLE);
               // The failing URL in msg.obj is not read; retry reloads homeUrl.
               activity.errorDialog = new AlertDialog.Builder(activity).setTitle("异常").setMessage("异常:网络未连接，请确认您的网络连接。").setPositiveButton("重试", new RetryErrorListener(this)).setNegativeButton("退出", new ExitErrorListener(this)).create();
               activity.errorDialog.setCancelable(false);
               activity.errorDialog.show();
               break;
           case 12289:// new version, obj is "current:new"
               status = (String) msg.obj;
               // msg.obj must contain a colon, or versionitem[1] throws; for example "1.0:1.2"
               // gives pverName 1.0 and netVersion 1.2.
               String[] versionitem = Pattern.compile(":").split(status);
               String pverName = versionitem[0];
               String netVersion = versionitem[1];
               Log.i(MainActivity.logTag, "pverName=" + pverName + "newVerName=" + netVersion);
               activity.showUpdateDialog(pverName, netVersion); break;
           case 12290:
               Log.i(MainActivity.logTag, "Handler DOWNLOAD=" + activity.progressDialog);
               // arg1 goes straight to setProgress, so it must already be on the dialog's scale,
               // which ProgressDialog keeps at 0 to 100 unless changed.
               activity.progressDialog.setProgress(msg.arg1);
               break;
           case 12291:
               activity.progressDialog.dismiss();

               // The external storage root plus apkName, e.g. /sdcard/GfamilyMark when storage is
               // at /sdcard; the installer is pointed at GfamilyMark.apk inside it.
               String apkDir = Environment.getExternalStorageDirectory() + "/" + activity.apkName;
               Log.i("LogCat", "directory=" + apkDir);
               String apkFile = activity.apkName + ".apk";
               
               PackageManager pm = activity.getPackageManager();  
               // The archive info read here is only logged and does not affect the install intent.
               PackageInfo pinfo = pm.getPackageArchiveInfo(apkDir,PackageManager.GET_ACTIVITIES);  
               if(pinfo != null){  
                   ApplicationInfo appInfo = pinfo.applicationInfo;  
                   String appName = pm.getApplicationLabel(appInfo).toString();  
                   String packagename = appInfo.packageName;  
                   String version = pinfo.versionName;  
                   Log.i(MainActivity.logTag, "appName:"+appName+"packageName:"+packagename+";version:"+version);  
               } 
               File apkfile = new File(apkDir, apkFile);
               Intent i = new Intent();
               // NEW_TASK plus the package-archive MIME type opens the system installer on that
               // file.
               i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               i.setAction("android.intent.action.VIEW");
               i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
               activity.startActivity(i);
               break;
           default:
               break;
           }
       }

   final MainActivity activity;
}
