/*
 * Turns background download and delete results into game store state changes and page callbacks.
 * Every message carries the game id in arg1. The handler is created in the JsBridge constructor,
 * so this code runs on that thread's looper, where the web view calls are made.
 */
package com.example.gfamilymark;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;

import com.example.download.Downloader;

/**
 * 处理下载消息的Handler
 *
 */
class BridgeHandler extends Handler {

	private final JsBridge jsBridge;

	BridgeHandler(JsBridge jsBridge){
		this.jsBridge = jsBridge;
	}

	@Override
	public void handleMessage(Message msg) {
		int gameId ;
		// Progress messages are accepted but change nothing, because the page polls
		// getDownloadProgrees for progress instead.
		if (msg.what == InstallStateCodes.DOWNLOAD_PROGRESS) {
		}else if (msg.what == InstallStateCodes.DOWNLOAD_FAILED) {
			gameId = msg.arg1;
			jsBridge.gameStore.setStateInfo(InstallStateCodes.NONE, gameId);
			
			final Downloader downloadtask = jsBridge.tasks.get(gameId);
			if(downloadtask != null){
				// The byte count is reset to -1 before pauseDownload cancels the task and marks it
				// finished. pauseDownload then writes STATE_PAUSED, so the NONE state set just
				// above does not last when a task exists.
				downloadtask.setDownloadedBytes(-1);
				
				//回调
				jsBridge.pauseDownload(gameId);
			}
		}else if (msg.what == InstallStateCodes.INSTALL_FAIL) {
			// The package name and the fixed failure text are quoted into a javascript: URL, so
			// the page's android.installFail receives two string arguments.
			String url = "javascript:android.installFail(\"" + jsBridge.gameStore.getPackName(msg.arg1) + "\",\"" + "安装失败" + "\")";
			Log.i("MarkJs", "htmlurl=" + url);
			jsBridge.webView.loadUrl(url);
		}else if (msg.what == InstallStateCodes.UNINSTALL_FAIL) {
			String url = "javascript:android.uninstallFail(\"" + jsBridge.gameStore.getPackName(msg.arg1) + "\",\"" + "卸载失败" + "\")";
			Log.i("MarkJs", "htmlurl=" + url);
			jsBridge.webView.loadUrl(url);
		}else if (msg.what == InstallStateCodes.DELETE_PACKAGE) {
			gameId = msg.arg1;
			String loadFileName = jsBridge.gameStore.getApkNameByGameId(gameId);
			String packageName = jsBridge.gameStore.getPackName(gameId);
			File file = new File(jsBridge.downloadDir, loadFileName);
			if(file.exists()) {
				Log.i(JsBridge.TAG, "delete file  exists "+ file.getAbsolutePath());
				if(file.isFile()){
					file.delete();
					Log.e(JsBridge.TAG, "deletePackageOk "+file.getAbsolutePath());
					// Every branch sends deletePackageOk to the page, whether a file was removed,
					// a directory was found or nothing existed.
					jsBridge.webView.loadUrl("javascript:android.deletePackageOk(\"" + packageName + "\")");
				}else{//目录
					jsBridge.webView.loadUrl("javascript:android.deletePackageOk(\"" + packageName + "\")");
				}
			} else {
				Log.i(JsBridge.TAG, "delete file no exists " + file.getAbsolutePath());
				jsBridge.webView.loadUrl("javascript:android.deletePackageOk(\"" + packageName + "\")");
			}
			// The state goes back to NONE after the page is told, whichever branch ran.
			jsBridge.gameStore.setStateInfo(InstallStateCodes.NONE, gameId);
		}
	}
}
