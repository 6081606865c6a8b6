/*
 * Retry button of the timeout dialog: forgets the dialog so that a later page finish does not
 * dismiss it again, then reloads homeUrl.
 */
package com.example.gfamilymark;

import android.content.DialogInterface;

class RetryTimeoutListener implements DialogInterface.OnClickListener {
	RetryTimeoutListener(MainHandler handler) {
	        this.handler = handler;
	}

	public void onClick(DialogInterface dialog, int which) {
	   handler.activity.timeoutDialog = null;
	   handler.activity.webView.loadUrl(handler.activity.homeUrl);
	}

	final MainHandler handler;
}
