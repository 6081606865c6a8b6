/*
 * Consumes scroll events from generic motion, such as a mouse wheel, so the view does not scroll;
 * all other generic motion passes on.
 */
package com.example.gfamilymark;

import android.view.MotionEvent;
import android.view.View;

class HoverMotionListener implements View.OnGenericMotionListener {

	private final MainActivity activity;
	
	HoverMotionListener (MainActivity activity){
		this.activity = activity;
	}

	@Override
	public boolean onGenericMotion(View v, MotionEvent event) {
		int command = event.getAction();
		return command == MotionEvent.ACTION_SCROLL;
	}
}
