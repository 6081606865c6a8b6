/*
 * Gives the page's JavaScript the market operations and holds the state they share: the game store
 * records, a live Downloader per game id, the ids paused by network loss, and a handler that turns
 * background results into page callbacks. A download starts with setDownloadInfo and then moves
 * through pause, resume and cancel. getDownloadProgrees ends it once it sees the full size.
 * Installs and removals go to the system and come back through PackageChangeReceiver. The
 * constructor registers both receivers and starts the download dispatcher, and exitGfamily
 * unregisters them before it ends the process.
 */
package com.example.gfamilymark;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import com.example.download.DownloadManager;
import com.example.download.Downloader;
import com.example.download.TaskDispatcher;
import com.example.installer.FileSizeUtil;
import com.example.installer.InstallDao;

/**
 * 处理JS回调功能
 */
public class JsBridge {

	/**
	 * Shared log tag, also used by BridgeHandler and PackageChangeReceiver.
	 */
	static String TAG = "MarkJs";
	/**
	 * The constructor replaces this default. Paths are built by plain string joining, so the value
	 * must end with a separator.
	 */
	String downloadDir = "/mnt/sdcard/GfamilyMark/";
	
	Context context;
	WebView webView;
	InstallDao gameStore;
	/**
	 * One live task per game id. An entry is added when a download starts, or resumes with no
	 * task. It is removed on cancel or once progress reaches the full size. A pause keeps the
	 * entry.
	 */
	Map<Integer, Downloader> tasks;
	private BroadcastReceiver packageReceiver;
	private BroadcastReceiver connectivityReceiver;
	/**
	 * Ids paused because the network dropped; only NetworkChangeReceiver adds and removes them.
	 */
	List<Integer> pausedIds;
	/**
	 * Created in the constructor, so it is bound to the looper of the thread that builds the
	 * bridge.
	 */
	Handler handler;
	
	
	public JsBridge(Context ctx, WebView webView, InstallDao gameStore, String downloadDir) {
		packageReceiver = new PackageChangeReceiver(this);
		connectivityReceiver = new NetworkChangeReceiver(this);
		handler = new BridgeHandler(this);
		tasks = new HashMap<Integer, Downloader>();
		pausedIds = new ArrayList<Integer>();
		
		context = ctx;
		this.webView = webView;
		this.gameStore =  gameStore;
		this.downloadDir = downloadDir;
		
		// Both receivers are registered on ctx, so unregisterReceivers must run on the same
		// context.
		registerPackageReceiver();
		// 注册网络监听
		registerNetworkReceiver();
		// 初始化下载队列分发器
		DownloadManager.getInstance();
		// Each construction starts another dispatcher thread.
		TaskDispatcher dispatcher = new TaskDispatcher();
		Thread dispatcherThread = new Thread(dispatcher);
		dispatcherThread.start(); // 启动下载队列分发器
	}

	private void handleDownload(int gameId, String packName, String url) {
		Log.i(TAG, "handleDownLoad url=" + url + "gameid=" + gameId + "packname=" + packName);
	
		// The file name is the text between the last slash and the last ampersand, so
		// ".../game.apk&id=7" gives "game.apk". The URL must have an ampersand after its last
		// slash, or substring throws.
		String newFileName = url.substring(url.lastIndexOf("/") + 1,
				url.lastIndexOf("&"));
		String localFile = downloadDir + newFileName;

		Downloader downloadtask = tasks.get(gameId);
		// An existing task for the id is reused, so a second call re-queues the same object.
		if (downloadtask == null) {
			Log.i(TAG,"downloadtask == null urlstr=" + url);
			downloadtask = new Downloader(url, localFile, gameId, handler, gameStore);
			tasks.put(gameId, downloadtask);
		}

		final boolean absent = gameStore.isAbsent(gameId);
		Log.i(TAG,"absent=" + absent);
		// A record is written only the first time an id is seen; later calls keep the stored
		// package, file name and URL even if the arguments differ.
		if (absent) {
			gameStore.insertInstallInfo(gameId, InstallStateCodes.NONE, InstallStateCodes.INSTALLING, packName, newFileName, url,0);
		} 
		DownloadManager.getInstance().addTask(downloadtask);
		gameStore.setStateInfo(InstallStateCodes.STATE_DOWNLOADING, gameId);
	}

	private void registerPackageReceiver() {
		// 注册应用安装卸载监听
		IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
		filter.addAction("android.intent.action.PACKAGE_REMOVED");
		filter.addAction("android.intent.action.PACKAGE_CHANGED");
		// 可获取安装或者删除了哪一个应用程序的标识（包的名称）
		filter.addDataScheme("package");
		context.registerReceiver(packageReceiver, filter);
	}

	// 注册网络监听器
	private void registerNetworkReceiver() {
		IntentFilter in = new IntentFilter();
		in.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(connectivityReceiver, in);
	}

	/**
	 * 清除缓存
	 */
	private void clearCaches() {
		try {
			// A failure here is logged, and the directory cleanup below still runs.
			context.deleteDatabase("webview.db");
			context.deleteDatabase("webviewCache.db");
		} catch (Exception e) {
			e.printStackTrace();
		}
		File appcacheDir = new File(context.getFilesDir().getAbsolutePath() + "/cache");
		Log.e(TAG, "appCacheDir path=" + appcacheDir.getAbsolutePath());
		File webviewCacheDir = new File(context.getCacheDir().getAbsolutePath()+ "/databases");
		Log.e(TAG, "webviewCacheDir path=" + webviewCacheDir.getAbsolutePath());

		if (webviewCacheDir.exists()) {
			deleteRecursive(webviewCacheDir);
		}

		if (appcacheDir.exists()) {
			deleteRecursive(appcacheDir);
		}
	}

	public void unregisterReceivers() {
		// Android throws IllegalArgumentException when a receiver is not registered, so call this
		// once for each construction.
		context.unregisterReceiver(packageReceiver);
		context.unregisterReceiver(connectivityReceiver);
	}

	public void deletePackageAsync(int gameId) {
		// Returns at once; the deletePackageOk callback comes later from BridgeHandler.
		new DeleteRequestThread(this, gameId).start();
	}

	public void deleteRecursive(File fileOrDirectory) {
		Log.i(TAG, "delete file path=" + fileOrDirectory.getAbsolutePath());
		// Depth first: children are removed first, so the directory is empty when the final delete
		// reaches it. For a plain file that final delete repeats on a path already gone.
		if (fileOrDirectory.exists()) {
			if (fileOrDirectory.isFile()) {
				fileOrDirectory.delete();
			} else if (fileOrDirectory.isDirectory()) {
				File files[] = fileOrDirectory.listFiles();
				for (int i = 0; i < files.length; i++) {
					// 删除缓存文件
					deleteRecursive(files[i]);
				}
			}
			fileOrDirectory.delete();
		} else {
			Log.e(TAG, "delete file no exists " + fileOrDirectory.getAbsolutePath());
		}
	}

	@JavascriptInterface
	public void apkUnInstall(int gameId) {
		// Opens the system uninstall screen. The result arrives later as a PACKAGE_REMOVED
		// broadcast, not as a return value.
		Uri packageURI = Uri.parse("package:" + gameStore.getPackName(gameId));
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		context.startActivity(uninstallIntent);
	}

	@JavascriptInterface
	public void apkisInstall(int gameId) {
		String fileName = gameStore.getApkNameByGameId(gameId);
		Log.i(TAG, "apkisInstall fileName=" + fileName + " ExternalPath="
				+ downloadDir + fileName);
		// When the directory is under the app's private data path, chmod 755 opens it to other
		// users so the installer can read the APK. The process is started and not waited on.
		if (downloadDir != null && downloadDir.contains("/data/data/")) {
			String[] command = {"chmod", "755", downloadDir};
			ProcessBuilder builder = new ProcessBuilder(command);
			try {
				builder.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent i = new Intent(Intent.ACTION_VIEW);
		// Hands the APK to the activity that views package archives; install success comes back
		// through PackageChangeReceiver.
		i.setDataAndType(Uri.fromFile(new File(downloadDir + fileName)),"application/vnd.android.package-archive");
		context.startActivity(i);
	}

	public void deleteFileAsync(File file) {
		new FileDeleteThread(this, file).start();
	}

	@JavascriptInterface
	public void cancleDownload(int gameId) {
		Log.i(TAG, "cancleDownload gameid=" + gameId);
		Downloader downloadtask = tasks.get(gameId);
		if (downloadtask != null) {
			// The task is cancelled, the manager is told it finished, and the map entry is
			// dropped, so a later download builds a new Downloader.
			downloadtask.cancel();
			DownloadManager.getInstance().onTaskFinished(downloadtask, gameId);
			tasks.remove(gameId);
		}
		gameStore.setStateInfo(InstallStateCodes.NONE, gameId);
		// The partial file is deleted in the background, but the store record stays with state
		// NONE.
		final String localFileName = gameStore.getApkNameByGameId(gameId);
		File file = new File(downloadDir, localFileName);
		deleteFileAsync(file);
	}

	@JavascriptInterface
	public int checkTFCard() {
		// Returns 1 when that fixed external path exists, otherwise 0.
		int state = 0;
		File sdcard = new File("/mnt/external_sd/idong/games2");
		if (sdcard.exists()) {
			state = 1;
		} else {
			state = 0;
		}
		return state;
	}

	@JavascriptInterface
	public void deletePackage(int gameId) {
		Log.i(TAG, "111deletePackage gameid=" + gameId);
		deletePackageAsync(gameId);
	}

	@JavascriptInterface
	public void exitGfamily() {
		/* 推出我方市场,资源释放、数据保留 */
		Log.i("MarkJs", "exitGfamily");
		// Unfinished downloads are cancelled and marked paused, so after a restart resumeDownload
		// can pick them up from their partial files.
		List<Integer> downloadingIds = gameStore.getDownloadingGameIds();
		for (Integer gameId : downloadingIds) {
			final Downloader task = tasks.get(gameId);
			if (task != null) {
				task.cancel();
			}
			gameStore.setStateInfo(InstallStateCodes.STATE_PAUSED, gameId);
		}

		clearCaches();
		unregisterReceivers();
		// Ends the whole process. Nothing after this line runs, and the store keeps its records.
		System.exit(0);
	}

	@JavascriptInterface
	public int gameCurrState(int gameId) {
		return gameStore.getStateInfo(gameId);
	}

	@JavascriptInterface
	public String getAllDownloadingInfo() {
		Log.i("Appinfo", "getAllDownloadingInfo");
		JSONArray jsonArray = new JSONArray();
		List<Integer> activeIds = gameStore.getActiveGameIds();
		if (activeIds.size() > 0) {
			for (Integer gameId : activeIds) {
				jsonArray.put(gameId);
			}
		}
		// With no ids the page receives "[]".
		return jsonArray.toString();
	}

	@JavascriptInterface
	public String getAllInstallInfo() {
		Log.i("Appinfo", "getAllInstallInfo");
		JSONArray jsonArray = new JSONArray();
		List<Integer> installIds = gameStore.getInstalledGameIds();
		if (installIds.size() > 0) {
			for (Integer gameId : installIds) {
				jsonArray.put(gameId);
			}
		}
		return jsonArray.toString();
	}

	@JavascriptInterface
	public String getAllPlayInfo() {
		Log.i("Appinfo", "getAllPlayInfo");
		JSONArray jsonArray = new JSONArray();
		List<Integer> openedIds = gameStore.getGameIdsOpened();
		if (openedIds.size() > 0) {
			for (Integer gameId : openedIds) {
				jsonArray.put(gameId);
			}
		}
		String jsonString = jsonArray.toString();
		Log.i("Appinfo", "getAllPlayInfo json=" + jsonString);
		return jsonString;
	}

	@JavascriptInterface
	public int getAllUpdateInfo() {
		Log.i("Appinfo", "getAllUpdateInfo");
		InputStream is = null;
		try {
			URL url = new URL(
					"http://appstore.example:8080/appStore/game_find4Upgrading?gameIDsStr=");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			is = conn.getInputStream();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		

		// Connect and read errors are only logged; the page gets 0 in every case.
		byte[] data = new byte[1024];
		if (is != null) {
			try {
				is.read(data);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	@JavascriptInterface
	public float getDownloadProgrees(int gameId) {
		// Returns a fraction from 0 to 1; for example 3,000,000 of 12,000,000 bytes gives 0.25. A
		// live task that reaches its full size is finished here: its state becomes DOWNLOADED, it
		// is prepared, the manager is told, and the entry is dropped.
		float p = 0;
		Downloader downloadtask = tasks.get(gameId);
		if (downloadtask != null) {
			int currentFileSize = downloadtask.getDownloadedBytes();
			int fileAllSize = downloadtask.getFileSize();
			if (fileAllSize > 0 && currentFileSize >= fileAllSize) {
				gameStore.setStateInfo(InstallStateCodes.DOWNLOADED, gameId);
				tasks.get(gameId).prepare();
				DownloadManager.getInstance().onTaskFinished(downloadtask, gameId);
				tasks.remove(gameId);
				p = 1;
			} else if(fileAllSize == 0 || currentFileSize == 0){
				p = 0;
			} else {
				// Multiplying by 1.0 makes the division floating point; integer division would
				// give 0 until the file is complete.
				p = (float) (currentFileSize * 1.0 / fileAllSize);
			}
		} else {
			// With no live task, progress is the partial file's size on disk over the total stored
			// in the record.
			String path = gameStore.getApkNameByGameId(gameId);
			String filename = downloadDir + path;
			final int currentFileSize = FileSizeUtil.getFileSize(filename);
			final int fileAllSize = gameStore.getDownSize(gameId);
			if(fileAllSize == 0 || currentFileSize == 0){
				p = 0;
			}else{
				p = (float) (currentFileSize * 1.0 / fileAllSize);
			}
		}
		return p;
	}

	@JavascriptInterface
	public String getLocalVersionName() throws PackageManager.NameNotFoundException {
		Log.i(TAG, "===============getLocalVersionName=");
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = pm.getPackageInfo(
				context.getPackageName(), 0);
		Log.i(TAG, "versionName=" + packageInfo.versionName + "verionCode="
				+ packageInfo.versionCode);

		return packageInfo.versionName;
	}

	@JavascriptInterface
	public int getMemorySize() {
		// A fixed 512 MiB, 536,870,912, not a measured value.
		return 1024 * 1024 * 512;
	}

	@JavascriptInterface
	public int getSdCardSize() {
		// A fixed 1 GiB, 1,073,741,824, which still fits in an int.
		return 1024 * 1024 * 1024;
	}

	@JavascriptInterface
	public void openApp(int gameId) {
		Log.i(TAG, "openApp=" + gameId);
		final String packageName = gameStore.getPackName(gameId);
		// 获取packagemanager
		PackageManager packageManager = context.getPackageManager();
		// 需要获取的数据封装在packageinfo
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A package that is not installed ends the call silently.
			return;
		}
		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resolveIntent.setPackage(packageInfo.packageName);
		List<ResolveInfo> resolveinfoList = packageManager.queryIntentActivities(resolveIntent, 0);
		// Only the first launcher activity is started. A package with none is not opened, and its
		// open state is not recorded.
		ResolveInfo resolveinfo = resolveinfoList.isEmpty() ? null : resolveinfoList.get(0);
		if (resolveinfo != null) {
			String packagename = resolveinfo.activityInfo.packageName;
			// 这个就是我们要找的该app的LAUNCHER的Activity
			String classname = resolveinfo.activityInfo.name;
			Intent intent = new Intent(Intent.ACTION_MAIN);
			// NEW_TASK is required when an activity is started from a context that may not be an
			// activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// 设置ComponentName参数1:packagename参数2:MainActivity路径
			ComponentName cn = new ComponentName(packagename, classname);
			intent.setComponent(cn);
			gameStore.setOpenState(InstallStateCodes.OPEN_STATE_OPENED, gameId);
			context.startActivity(intent);
		}
	}

	@JavascriptInterface
	public void pauseDownload(int gameId) {
		Log.i(TAG, "pauseDownload gameid=" + gameId);
		final Downloader downloadtask = tasks.get(gameId);
		if (downloadtask != null) {
			downloadtask.cancel();
			// The task stays in the map, so resumeDownload can prepare and queue it again.
			DownloadManager.getInstance().onTaskFinished(downloadtask, gameId);
		}
		// The state becomes PAUSED even when no task exists for the id.
		gameStore.setStateInfo(InstallStateCodes.STATE_PAUSED, gameId);
	}

	@JavascriptInterface
	public void resumeDownload(int gameId) {
		Log.i(TAG, "resumeDownload gameid=" + gameId);
		Downloader downloadtask = tasks.get(gameId);
		if (downloadtask != null) {
			// A kept task is reset with prepare and queued again.
			downloadtask.prepare();
			DownloadManager.getInstance().addTask(downloadtask);
		} else {
			String localFileName = gameStore.getApkNameByGameId(gameId);
			String localFile = downloadDir + gameStore.getApkNameByGameId(gameId);

			String urlstr = gameStore.getDownUrl(gameId);
			Log.i(TAG, "urlstr=" + urlstr + "localfile" + localFile);
			downloadtask = new Downloader(urlstr, localFile, gameId, handler, gameStore);

			tasks.put(gameId, downloadtask);
			// A rebuilt task is given the byte count of the partial file on disk and the stored
			// total before it is queued.
			int downLength = FileSizeUtil.getFileSize(downloadDir + localFileName);
			int fileSize = gameStore.getDownSize(gameId);
			downloadtask.setDownloadedBytes(downLength);
			downloadtask.setFileSize(fileSize);
			DownloadManager.getInstance().addTask(downloadtask);
		}
		gameStore.setStateInfo(InstallStateCodes.STATE_DOWNLOADING, gameId);
	}

	/**
	 * 下载URL
	 * @param gameId
	 * @param packName
	 * @param url
	 */
	@JavascriptInterface
	public void setDownloadInfo(int gameId, String packName, String url) {
		Log.i(TAG, "setDownloadInfo url=" + url + "gameid=" + gameId + "packname=" + packName);
		handleDownload(gameId, packName, url);
	}
}
