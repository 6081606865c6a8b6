/*
 * Logs long presses and returns true, which consumes them so the view's default long-press
 * behaviour does not run.
 */
package com.example.gfamilymark;

import android.util.Log;
import android.view.View;

class LongClickListener implements View.OnLongClickListener {
	private final MainActivity activity;
	
	LongClickListener(MainActivity activity){
		this.activity = activity;
	}

	@Override
	public boolean onLongClick(View v) {
		Log.i("MainActivity", "--------->onLongClick ");
		
		return true;
	}
}
