/*
 * Full-screen activity that shows the app store page in a WebView. onCreate checks the network,
 * picks the page URL and a writable download folder, and builds the storage, update checker and
 * sync objects. It then exposes a JsBridge to the page as MarkJs, wires the WebView listeners and
 * starts the init and update-check threads. Page-load, timeout and update events come back as
 * messages to MainHandler, which reads and writes this activity's package-private fields and
 * dialogs.
 */
package com.example.gfamilymark;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.installer.ApkSyncManager;
import com.example.installer.ApkUpdateChecker;
import com.example.installer.InstallDao;
import com.example.publicgfamilymark.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

@SuppressLint("JavascriptInterface")
public class MainActivity extends Activity {
	WebView webView;
	JsBridge jsBridge;
	public ProgressDialog progressDialog;
	ImageView backgroundView;
	ApkUpdateChecker updater;
	private InstallDao storage;

	Dialog errorDialog = null;
	private Dialog updateDialog = null;
	Dialog timeoutDialog = null;
	ProgressBar loadProgressBar = null;
	Timer loadTimer;
	/**
	 * Milliseconds MainHandler waits after a page starts before TimeoutTask checks progress:
	 * 60000, one minute.
	 */
	long loadTimeoutMs = 60000;
	static String logTag = "GFamilyMark";
	TextView loadingText = null;
	ApkSyncManager dataLoader = null;
	String apkName = "GfamilyMark";
	String homeUrl = "http://appstore.example:8082/appStore/choice_getIndexInfo";
	List itemList = new ArrayList();

	/**
	 * Created with the activity, so its Handler binds to the looper of the thread that constructs
	 * the activity.
	 */
	Handler handler = new MainHandler(this);
	/**
	 * Set in onCreate; isNetworkAvailable reads it, so it must not be called before onCreate.
	 */
	private static Context appContext;

	/**
	 * Returns false when there is no connectivity service or no active network, and true only for
	 * an active network that is connected.
	 */
	public static Boolean isNetworkAvailable() {
		Log.i("GyApplication", "getNetState");
		ConnectivityManager mgr = (ConnectivityManager) appContext
				.getSystemService(CONNECTIVITY_SERVICE);
		if (mgr == null) {
			return false;
		}
		NetworkInfo nwInfo = mgr
				.getActiveNetworkInfo();
		return (nwInfo != null) && (nwInfo.isConnected());
	}

	final void showUpdateDialog(String pverName, String newVerName) {
		// Example: with current version 1.0 and server version 1.2, the text is the
		// current-version label, 1.0, the server-version label, then 1.2.
		StringBuffer sb = new StringBuffer();
		sb.append(getResources().getString(R.string.soft_update_curversion));
		sb.append(pverName);
		sb.append(getResources()
				.getString(R.string.soft_update_serverversion));
		sb.append(newVerName);
		this.updateDialog = new AlertDialog.Builder(this).setTitle(
				getResources().getString(R.string.soft_updating))
				.setMessage(sb.toString())
				.setPositiveButton(R.string.soft_updating_ok,
						new DownloadConfirmListener(this))
				.setNegativeButton(
						getResources().getString(R.string.soft_updating_cancel),
						new CancelUpdateListener(this)).create();
		// Not cancelable, so the user must choose confirm, which starts the download, or cancel,
		// which only closes the dialog.
		this.updateDialog.setCancelable(false);
		this.updateDialog.show();
	}

	private void showNetworkErrorDialog() {
		Dialog dialog = new AlertDialog.Builder(this).setTitle("故障")
				.setMessage("网络未连接！")
				.setNegativeButton("退出", new ExitNetworkListener(this))
				.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	public void startUpdateCheckThread() {
		UpdateCheckThread thread = new UpdateCheckThread(this);
		thread.start();
	}

	public void startInitThread() {
		InitThread initThread = new InitThread(this);
		initThread.start();
	}

	@SuppressLint("NewApi") protected void onCreate(Bundle savedInstanceState) {
		Log.e(logTag, "start onCreate~~~");
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		// Set first because isNetworkAvailable reads it on the next line.
		appContext = this;
		if (!isNetworkAvailable()) {
			// Without a network only the exit dialog is shown; no WebView setup happens and
			// jsBridge stays null.
			showNetworkErrorDialog();
		} else {
			homeUrl = getResources().getString(R.string.main_page_url);
			// Uri.getHost returns null for a URL without a host, and that never equals homeUrl's
			// host, so such an extra is ignored.
			String url = getIntent().getStringExtra("gfamilyurl");
			Log.i(logTag, "intenturl=" + url);
			// only a page of the store's own host gets the bridge
			if (url != null && Uri.parse(homeUrl).getHost().equals(Uri.parse(url).getHost())) {
				homeUrl = url;
			}
			String path  = null;
			String root = null;
			appContext = this;
			// fall back to the app's private folder when external storage is not writable
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				path = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				root = path + "/GfamilyMark/";
				new File(root).mkdir();
				// mkdir creates only the last folder level; if it fails, the test write's
				// IOException also triggers the fallback.
				File testFile = new File(root+"test.txt");
				try {
					FileOutputStream fout=new FileOutputStream(testFile);
					String strWrite="Test ...";
					fout.write(strWrite.getBytes());
					fout.close();
				} catch (final IOException e) {
					e.printStackTrace();
					// Example: for package a.b the fallback root is /data/data/a.b/GfamilyMark/;
					// root always ends in a slash.
					path =     "/data/data/"
							+ appContext.getPackageName();
					 root = path + "/GfamilyMark/";
				}
			} else {
				path = "/data/data/"
						+ appContext.getPackageName();
				 root = path + "/GfamilyMark/";
			}

			Log.i(logTag, "the path is=" + root);
			File dir = new File(root);
			// Created here as well because the fallback paths above skip the earlier mkdir.
			if (!dir.exists()) {
				dir.mkdir();
			}

			storage = new InstallDao(appContext);
			updater = new ApkUpdateChecker(this, handler);
			dataLoader = new ApkSyncManager(appContext, storage);
			backgroundView = ((ImageView) findViewById(R.id.bg));
			loadProgressBar = ((ProgressBar) findViewById(R.id.progressBar1));
			webView = ((WebView) findViewById(R.id.wv));
			webView.setBackgroundColor(Color.TRANSPARENT);
			webView.requestFocus();
			WebSettings webseting = webView.getSettings();

			// The page needs JavaScript to call the MarkJs bridge; caching is off and cache and
			// history are cleared, so pages come from the network.
			webseting.setJavaScriptEnabled(true);
			webseting.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.clearCache(true);
			webView.clearHistory();
			webView.destroyDrawingCache();

			jsBridge = new JsBridge(this,webView ,storage,root);
			// Registered before loadUrl, so the first page can already reach it as MarkJs.
			webView.addJavascriptInterface(jsBridge, "MarkJs");
			loadProgressBar.setIndeterminate(false);
			loadProgressBar.setVisibility(View.VISIBLE);
			loadProgressBar.setMax(100);
			loadProgressBar.setProgress(0);

			loadingText = ((TextView) findViewById(R.id.textview1));
			webView.setWebViewClient(new MainWebViewClient(this));
			webView.setWebChromeClient(new WebViewChromeClient(this));
			webView.setOnGenericMotionListener(new HoverMotionListener(this));
			webView.setOnLongClickListener(new LongClickListener(this));
			webView.setOnTouchListener(new MoveTouchListener(this));
			webView.loadUrl(homeUrl);

			// InitThread needs dataLoader, which is set above; both threads run alongside page
			// loading.
			startInitThread();
			startUpdateCheckThread();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	public void onDestroy() {
		Log.e(logTag, "start onDestroy~~~");
		// jsBridge is null when onCreate took the no-network path, hence the check.
		if (this.jsBridge != null)
			this.jsBridge.unregisterReceivers();
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isok = false;
		Log.i(logTag, "keyCode=" + keyCode);
		// back and up keys are turned into a delete key press
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long eventTime = SystemClock.uptimeMillis();
			// Only a DEL key-down event is dispatched, and returning true consumes the original
			// key, so back never closes the activity.
			dispatchKeyEvent(new KeyEvent(eventTime, eventTime,
					KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0,
					0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
			isok = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {

			long eventTime = SystemClock.uptimeMillis();
			dispatchKeyEvent(new KeyEvent(eventTime, eventTime,
					KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0,
					0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
			isok = true;

		} else {
			// Menu shows an exit confirmation but still passes the key on to the default handling.
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				Dialog dialog = new AlertDialog.Builder(this).setTitle("提示")
						.setMessage("是否退出家魔方？")
						.setNegativeButton("退    出", new ExitDialogClickListener(this))
						.setPositiveButton("继续使用",
								new NoopDialogClickListener(this)).create();
				dialog.show();
			}
			isok = super.onKeyDown(keyCode, event);
		}
		return isok;
	}
}
