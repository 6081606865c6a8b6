/*
 * Exit button of the no-network dialog shown at startup, that dialog's only way out: ends the
 * process with status 0.
 */
package com.example.gfamilymark;

import android.content.DialogInterface;

class ExitNetworkListener implements DialogInterface.OnClickListener {
	ExitNetworkListener(MainActivity activity) {
	        this.activity = activity;
	    }

	    public void onClick(DialogInterface dialog, int which)
	    {
	        System.exit(0);
	    }

	    final MainActivity activity;
}
