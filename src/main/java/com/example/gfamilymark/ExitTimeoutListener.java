/*
 * Exit button of the load-timeout dialog: clears the activity's reference to that dialog, then
 * ends the process with status 0.
 */
package com.example.gfamilymark;

import android.content.DialogInterface;

class ExitTimeoutListener implements DialogInterface.OnClickListener {
	ExitTimeoutListener(MainHandler handler) {
	        this.handler = handler;
	    }

	    public void onClick(DialogInterface dialog, int which) {
	        this.handler.activity.timeoutDialog = null;
	        System.exit(0);
	    }

	    final MainHandler handler;
}
