/*
 * Timer callback that checks, one load timeout after a page start, whether the WebView is still
 * loading; if it is, it asks MainHandler for the timeout dialog.
 */
package com.example.gfamilymark;

import android.os.Looper;
import android.util.Log;

import java.util.TimerTask;

class TimeoutTask extends TimerTask {
	TimeoutTask(MainHandler handler) {
        this.handler = handler;
    }

    public void run() {
       if (Looper.myLooper() != this.handler.getLooper()) {
           // on the timer's thread: fire once and check on the UI thread, which owns the WebView
           cancel();
           this.handler.post(this);
           return;
       }
       // getProgress reports 0 to 100, so anything below 100 counts as still loading.
       if (this.handler.activity.webView.getProgress() < 100) {
           Log.d("loadUrlTimeout", "timeout...........");
           this.handler.activity.handler.sendEmptyMessage(8193);
           this.handler.activity.loadTimer.cancel();
           this.handler.activity.loadTimer.purge();
       }
   }

   final MainHandler handler;
}
