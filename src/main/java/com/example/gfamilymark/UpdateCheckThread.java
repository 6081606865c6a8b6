/*
 * Runs the activity's update check on a thread of its own, which AppTestBase.start joins before a
 * test looks.
 */
package com.example.gfamilymark;

class UpdateCheckThread extends Thread {
	private final MainActivity activity;
	
	UpdateCheckThread(MainActivity activity){
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.updater.checkForUpdate();
	}
}
