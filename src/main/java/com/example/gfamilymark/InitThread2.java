package com.example.gfamilymark;

class InitThread2 extends Thread {
	private final MainActivity activity;
	
	InitThread2(MainActivity activity){
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.updater.checkForUpdate();
	}
}
