/*
 * Dialog button listener that ends the market through JsBridge.exitGfamily, which pauses
 * downloads, clears caches and stops the process.
 */
package com.example.gfamilymark;

import android.content.DialogInterface;

class ExitDialogClickListener implements DialogInterface.OnClickListener{
	private final MainActivity activity;
	
	ExitDialogClickListener(MainActivity activity){
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.jsBridge.exitGfamily();		
	}
}
