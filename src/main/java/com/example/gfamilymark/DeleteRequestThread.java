/*
 * Posts a DELETE_PACKAGE message for one game id to the bridge's handler, so BridgeHandler does
 * the file removal and the page callback.
 */
package com.example.gfamilymark;

import android.os.Message;

class DeleteRequestThread extends Thread {
	private final int gameId;
	private final JsBridge jsBridge;
	
	DeleteRequestThread(JsBridge jsBridge, int gameId) {
		this.jsBridge = jsBridge;
		this.gameId = gameId;
	}
	
	@Override
	public void run() {
		Message msg = new Message();
		msg.what = InstallStateCodes.DELETE_PACKAGE;
		msg.arg1 = gameId;
		jsBridge.handler.sendMessage(msg);
	}
}
