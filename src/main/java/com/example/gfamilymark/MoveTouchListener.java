/*
 * Consumes ACTION_MOVE touch events so drags never reach the view; down, up and other actions go
 * on to normal handling.
 */
package com.example.gfamilymark;

import android.view.MotionEvent;
import android.view.View;

class MoveTouchListener implements View.OnTouchListener {

	private final MainActivity activity;
	
	MoveTouchListener(MainActivity activity){
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int command = event.getAction();
		return command == MotionEvent.ACTION_MOVE;
	}

}
