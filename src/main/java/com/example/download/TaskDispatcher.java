/*
 * Polls DownloadManager once a second while its queue is empty and hands each task to a fixed pool
 * of three threads, so at most three downloads run at once and the rest wait in the pool's queue.
 */
package com.example.download;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskDispatcher implements Runnable {
	private final int threadCount = 3;
	private final int pollIntervalMs = 1000;
	private boolean stopped = false;
	private ExecutorService pool;
	private DownloadManager manager = DownloadManager.getInstance();

	public TaskDispatcher() {
		this.pool = Executors.newFixedThreadPool(threadCount);
	}

	public void run() {
		while (!(this.stopped)) {
			Downloader d = this.manager.pollTask();
			if (d != null) {
				this.pool.execute(d);
			} else
				try {
					Thread.sleep(this.pollIntervalMs);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
		if (this.stopped)
			this.pool.shutdown();
	}
}
