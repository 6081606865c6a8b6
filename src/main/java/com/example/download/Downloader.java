/*
 * Downloads one URL into a local file on a worker thread, resuming from the bytes already on disk.
 * run first asks the server for the length with a plain GET and stores it through InstallDao. It
 * then requests the missing byte range and writes it into the file, reporting progress and failure
 * to a Handler. cancel() sets a flag that the copy loop checks after each chunk.
 */
package com.example.download;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.gfamilymark.InstallStateCodes;
import com.example.installer.FileSizeUtil;
import com.example.installer.InstallDao;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader implements Runnable {
	private int state = 1;// 状态 1,准备，2，下载 3，取消
	private String url;// 下载地址
	private String filePath;
	private int baseOffset = 0;// 基础位置
	private int endOffset = 0;
	private int index;// 第几个文件
	private int fileSize = -1;// 文件大小
	private int downloadedBytes = 0;// 以下载字节数量
	/**
	 * Static, so every instance reports to the Handler given to the most recently constructed
	 * Downloader.
	 */
	private static Handler handler;
	private InstallDao installDao;

	public Downloader(String urlstr, String filePath, int index, Handler h,
			InstallDao installDao) {
		this.url = urlstr;
		this.index = index;
		this.filePath = filePath;
		handler = h;
		this.installDao = installDao;
	}

	/**
	 * 发送HttpRequest请求并获取文件长度
	 */
	private int requestFileSize() {
		HttpURLConnection connection = null;
		RandomAccessFile file = null;
		// Returns the Content-Length for a 200 reply, 0 for any other code and -1 when the server
		// sends no length; on an exception the caller gets whatever fSize held by then, after a
		// DOWNLOAD_FAILED message with the index in arg1.
		int fSize = 0;
		try {
			URL urls = new URL(url);
			connection = (HttpURLConnection) urls.openConnection();
			connection.setConnectTimeout(10000);
			connection.setRequestMethod("GET");
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				fSize = connection.getContentLength();
				Log.i("Downloader", "fSize=" + fSize);
				// A length of zero or less leaves the local file and the stored size untouched.
				if (fSize <= 0)
					return fSize;
				File localFile = new File(this.filePath);
				if (!localFile.exists()) {
					localFile.createNewFile();
				}
				file = new RandomAccessFile(localFile, "rwd");
				file.close();
				installDao.setDownSize(fSize, this.index);
			} else {
				Log.i("Downloader", "http code=" + responseCode);
			}
		} catch (Exception e) {
			Message msg = Message.obtain();
			msg.what = InstallStateCodes.DOWNLOAD_FAILED;
			msg.arg1 = index;
			handler.sendMessage(msg);
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return fSize;
	}

	public void cancel() {
		this.state = 3;
	}

	public void setDownloadedBytes(int downloadedBytes) {
		this.downloadedBytes = downloadedBytes;
	}

	public void prepare() {
		this.state = 1;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public int getIndex() {
		return this.index;
	}

	public int getDownloadedBytes() {
		return this.downloadedBytes;
	}

	public int getFileSize() {
		return this.fileSize;
	}

	@Override
	public void run() {
		this.state = 2;// 运行状态
		this.fileSize = requestFileSize();
		if (fileSize > 0) {
			// The existing file's length is the resume point; when it already equals fileSize
			// nothing is downloaded.
			downloadedBytes = FileSizeUtil.getFileSize(filePath);
			if (this.downloadedBytes <= 0
					|| this.downloadedBytes != this.fileSize) {
				this.baseOffset = 0;
				this.endOffset = this.fileSize - 1;

				InputStream is = null;
				HttpURLConnection connection = null;
				RandomAccessFile file = null;
				try {
					URL urls = new URL(url);
					connection = (HttpURLConnection) urls.openConnection();
					connection.setConnectTimeout(10000);
					connection.setRequestMethod("GET");

					// Example: fileSize 1000 with 400 bytes on disk requests bytes=400-999 and
					// seeks to 400, so the reply lands right after the existing data.
					connection.setRequestProperty("Range", "bytes="
							+ (this.baseOffset + this.downloadedBytes) + "-"
							+ this.endOffset);
					// 设置获取实体数据的范围 >="+baseoffset+" ,<=endoffset
					file = new RandomAccessFile(filePath, "rwd");
					file.seek(this.baseOffset + this.downloadedBytes);
					is = connection.getInputStream();
					if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {// 服务器忽略Range,从头写整个文件
						this.downloadedBytes = 0;
						file.seek(this.baseOffset);
					}
					byte[] buffer = new byte[4 * 1024]; // 每次期望读取4K
					int read = 0;
					while ((read = is.read(buffer)) != -1) {// 循环读取,read是实际读取的字节数
						file.write(buffer, 0, read);
						this.downloadedBytes += read;
						Message msg = Message.obtain();
						msg.what = InstallStateCodes.DOWNLOAD_PROGRESS;
						// arg1 carries the running byte total, not a percentage, and arg2 the file
						// index.
						msg.arg1 = this.downloadedBytes;
						msg.arg2 = this.index;
						handler.sendMessage(msg);
						// Cancel takes effect only after the current chunk has been written and
						// reported; the finally block then closes the stream, file and connection.
						if (this.state == 3) {
							break;
						}
					}
				} catch (Exception e) {
					Message msg = Message.obtain();
					msg.what = InstallStateCodes.DOWNLOAD_FAILED;
					msg.arg1 = this.index;
					handler.sendMessage(msg);
					e.printStackTrace();
				} finally {
					try {
						if (is != null)
							is.close();
						if (file != null)
							file.close();
						if (connection != null)
							connection.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
