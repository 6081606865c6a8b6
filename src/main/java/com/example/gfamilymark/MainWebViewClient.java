/*
 * Forwards WebView page events to MainActivity's handler as the codes MainHandler expects: a page
 * start as 8196, a finish as 8195 and an error as 8197 with the failing URL.
 */
package com.example.gfamilymark;

import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class MainWebViewClient extends WebViewClient{

    MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
       Log.i(MainActivity.logTag, "shouldOverrideUrlLoading=" + url);
       // Every link loads in this same WebView, and returning true tells the WebView the app
       // handled it, so no other app opens.
       view.loadUrl(url);
       return true;
   }

   public void onPageStarted(WebView view, String url, Bitmap favicon) {
       Log.d("testTimeout", "onPageStarted...........");
       super.onPageStarted(view, url, favicon);
       Message msg = new Message();
       msg.what = 8196;
       this.activity.handler.sendMessage(msg);
   }

   /**
    * Left empty, so resource loads send no messages.
    */
   public void onLoadResource(WebView view, String url) {
   }

   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
       Log.i(MainActivity.logTag, "onReceivedError:" + errorCode);
       Message msg = new Message();
       msg.what = 8197;
       msg.obj = failingUrl;
       this.activity.handler.sendMessage(msg);
   }

   public void onPageFinished(WebView view, String url) {
       super.onPageFinished(view, url);
       Log.d("onPageFinished", "url:" + url);
       this.activity.handler.sendEmptyMessage(8195);
   }

   final MainActivity activity;
}
