/*
 * Dialog button listener that does nothing; the dialog closes through its own button handling.
 */
package com.example.gfamilymark;

import android.content.DialogInterface;

class NoopDialogClickListener implements DialogInterface.OnClickListener{
	private final MainActivity activity;
	
	NoopDialogClickListener(MainActivity activity){
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Closes the dialog without any further action
	}
}
