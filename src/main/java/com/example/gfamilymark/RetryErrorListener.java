/*
 * Retry button of the load-error dialog: reloads homeUrl, which starts a new load and so a new
 * timeout timer.
 */
package com.example.gfamilymark;

import android.content.DialogInterface;

class RetryErrorListener implements DialogInterface.OnClickListener {
	RetryErrorListener(MainHandler handler) {
        this.handler = handler;
    }

    public void onClick(DialogInterface dialog, int which) {
       handler.activity.webView.loadUrl(handler.activity.homeUrl);
   }

   final MainHandler handler;
}
