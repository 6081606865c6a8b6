/*
 * Singleton queue of Downloader tasks, deduplicated by each task's index. addTask records the
 * index in activeIds and appends the task only when the index was new. TaskDispatcher takes tasks
 * in FIFO order through pollTask. onTaskFinished drops both the task and its index, so that index
 * can be queued again. The two collections have separate locks, and addTask takes the pendingTasks
 * lock before the activeIds lock.
 */
package com.example.download;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class DownloadManager {
	/**
	 * Indices of queued or running tasks; an index stays here after pollTask hands out its task,
	 * until onTaskFinished removes it.
	 */
	private Set activeIds;
	private LinkedList pendingTasks;
	private static DownloadManager instance;

	private DownloadManager() {
		this.pendingTasks = new LinkedList();
		this.activeIds = new HashSet();
	}

	public static synchronized DownloadManager getInstance() {
		if (instance == null)
			instance = new DownloadManager();
		return instance;
	}

	private void removeId(int id) {
		synchronized (this.activeIds) {
			if (this.activeIds.contains(id))
				this.activeIds.remove(id);
		}
	}

	private void removeTask(Downloader d) {
		synchronized (this.pendingTasks) {
			if (this.pendingTasks.contains(d))
				this.pendingTasks.remove(d);
		}
	}

	/**
	 * Holding the queue lock across the id check means pollTask cannot run between recording the
	 * id and queueing its task.
	 */
	public void addTask(Downloader d) {
		synchronized (this.pendingTasks) {// 对象锁
			// queued only when the id was not known yet
			if (!(addIdIfAbsent(d.getIndex())))
				this.pendingTasks.addLast(d);
		}
	}

	public void onTaskFinished(Downloader d, int key) {
		removeTask(d);
		removeId(key);
	}

	// returns true when the id was already present
	public boolean addIdIfAbsent(int id) {
		boolean returnedValue;
		synchronized (this.activeIds) {

			if (this.activeIds.contains(id)) {
				returnedValue = true;
			} else {
				System.out.println("下载管理器增加下载任务：" + id);

				this.activeIds.add(id);
				returnedValue = false;
			}
		}
		return returnedValue;
	}

	public Downloader pollTask() {
		Downloader returnedValue;
		synchronized (this.pendingTasks) {
			if (this.pendingTasks.size() > 0) {
				System.out.println("下载管理器增加下载任务：取出任务");
				returnedValue = (Downloader) this.pendingTasks.removeFirst();
			} else {
				returnedValue = null;
			}
		}
		return returnedValue;
	}
}
