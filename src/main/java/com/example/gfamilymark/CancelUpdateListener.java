/*
 * Handles the update dialog's cancel button; it does nothing, so the dialog simply closes and no
 * download starts.
 */
package com.example.gfamilymark;

import android.content.DialogInterface;

class CancelUpdateListener implements DialogInterface.OnClickListener {
	CancelUpdateListener(MainActivity activity) {
	        this.activity = activity;
	}

    public void onClick(DialogInterface dialog, int which)
    {
    }

	final MainActivity activity;
}
