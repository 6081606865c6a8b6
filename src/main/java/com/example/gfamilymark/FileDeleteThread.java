/*
 * Deletes one regular file on a background thread; a missing path or a directory is skipped with
 * no error.
 */
package com.example.gfamilymark;

import java.io.File;

class FileDeleteThread extends Thread {
    private final File file;
	private final JsBridge jsBridge;

    FileDeleteThread(JsBridge jsBridge, File file) {
		this.jsBridge = jsBridge;
    	this.file = file;
    }
    
    @Override
	public void run() {
		if (file.exists() && file.isFile()) {
		    file.delete();
		}
	}
}
