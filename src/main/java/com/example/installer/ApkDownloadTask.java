/*
 * Downloads the APK at the checker's apkUrl on its own thread into
 * <storage>/<folderName>/<folderName>.apk. It takes its settings from the ApkUpdateChecker it was
 * built with and reports back through that checker's handler. Each chunk read updates the
 * checker's progress field and posts message 12290 with the percentage in arg1, and message 12291
 * follows when the stream ends. The checker's cancelled flag is tested only after a chunk has been
 * written.
 */
package com.example.installer;

import android.os.Environment;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class ApkDownloadTask extends Thread {
	final ApkUpdateChecker updater;

	ApkDownloadTask(ApkUpdateChecker updater) {
		this.updater = updater;
	}

	@Override
	public void run() {
		try {
			// When external storage is not mounted, the thread ends without sending any message.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				// 2.build the folder path in sd
				final String sdCardDir = Environment.getExternalStorageDirectory() + "/";
				String filename = sdCardDir
						+ updater.folderName;
				// 3.open remote file
				URL myURL = new URL(updater.apkUrl);
				HttpURLConnection conn = (HttpURLConnection) myURL
						.openConnection();
				conn.connect();
				final int contentLength = conn.getContentLength();
				InputStream is = conn.getInputStream();
				// 4.test creat folder in sd
				File folder = new File(filename);
				if (!folder.exists()) {// 文件夹不存在，创建一个新的
					folder.mkdir();
				}
				// 5. download file to the folder in sd
				File file = new File(filename, updater.folderName + ".apk");
				FileOutputStream fos = new FileOutputStream(file);
				try {
					byte[] b = new byte[1024];
					int j = 0;
					int totalRead = 0;
					do {
						j = is.read(b);
						totalRead += Math.max(j, 0);
						Log.i(ApkUpdateChecker.TAG, "downloadung count=" + totalRead);
						// Float division keeps the fraction: 512 of 2048 bytes gives 0.25 * 100 =
						// 25.
						updater.progress = (int) ((((float) totalRead / contentLength)) * 100);
						Message msg = new Message();
						msg.what=12290;
						msg.arg1=updater.progress;	
						updater.handler.sendMessage(msg);
						
						// The final empty read has already posted one more progress message before
						// this completion message.
						if (j <= 0) {
							updater.handler.sendEmptyMessage(12291);
							break;
						}
						fos.write(b, 0, j);
					} while (!updater.cancelled);
				} finally {
					fos.close();
					is.close();
					conn.disconnect();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
