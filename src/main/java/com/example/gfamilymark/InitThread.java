/*
 * Runs the three ApkSyncManager steps in order off the UI thread; MainActivity must create
 * dataLoader before starting it.
 */
package com.example.gfamilymark;

class InitThread extends Thread {
	InitThread(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {
       this.activity.dataLoader.resetStates();
       this.activity.dataLoader.removeUninstalledFromDb();
       this.activity.dataLoader.addUntrackedApks();
   }

   final MainActivity activity;
}
