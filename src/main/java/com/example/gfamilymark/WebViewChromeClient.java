/*
 * Copies page console output to logcat at matching levels and forwards page load progress to the
 * activity's handler.
 */
package com.example.gfamilymark;

import android.os.Message;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class WebViewChromeClient extends WebChromeClient {
	private final MainActivity activity;
	
	WebViewChromeClient(MainActivity activity){
		this.activity = activity;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage cm) {
		String logprefix = "Console: " + cm.message() + " " + cm.sourceId()
		+":" +cm.lineNumber();
		// Each console level maps to one log priority, with TIP going to verbose. Returning true
		// marks the message as handled.
		switch(cm.messageLevel()){
		case DEBUG:
			Log.d("Console", logprefix);
			break;
		case ERROR:
			Log.e("Console", logprefix);
			break;
		case LOG:
			Log.i("Console", logprefix);
			break;
		case TIP:
			Log.v("Console", logprefix);
			break;
		case WARNING:
			Log.w("Console", logprefix);
			break;
		}
		return true;
	}
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		 Message msg = new Message();
		 // The progress value, 0 to 100, travels in arg1 under code 8194, which the activity's
		 // handler must recognise.
		 msg.what = 8194;
		 msg.arg1 = newProgress;
		 activity.handler.sendMessage(msg);
	}
}
