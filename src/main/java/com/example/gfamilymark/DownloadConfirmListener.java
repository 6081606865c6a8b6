/*
 * On the update dialog's confirm button, shows a horizontal progress dialog and starts the APK
 * download.
 */
package com.example.gfamilymark;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.example.publicgfamilymark.R;

class DownloadConfirmListener implements DialogInterface.OnClickListener {
    DownloadConfirmListener(MainActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
       // Assigned before startDownload because MainHandler's download progress and finish cases
       // read this field.
       this.activity.progressDialog = new ProgressDialog(this.activity);
       this.activity.progressDialog.setTitle(this.activity.getResources().getString(R.string.soft_updating_now));
       this.activity.progressDialog.setMessage(this.activity.getResources().getString(R.string.soft_updating_title));
       this.activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
       this.activity.progressDialog.show();
       this.activity.updater.startDownload();
   }

   final MainActivity activity;
}
