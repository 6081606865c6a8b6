/*
 * Exit button of the page-load error dialog: ends the whole process with status 0.
 */
package com.example.gfamilymark;

import android.content.DialogInterface;

class ExitErrorListener implements DialogInterface.OnClickListener {
	ExitErrorListener(MainHandler handler) {
        this.handler = handler;
    }

    public void onClick(DialogInterface dialog, int which) {
        System.exit(0);
    }

    final MainHandler handler;
}
