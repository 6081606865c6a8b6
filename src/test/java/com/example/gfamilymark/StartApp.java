/*
 * Prints rather than asserts what a plain start shows: the URL the WebView loaded, whether MarkJs
 * is bound, whether the three loading views are shown, any dialog's title and message, and the
 * installed games recorded. Having no assertions, it fails only if one of these reads throws.
 */
package com.example.gfamilymark;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The README's start: MainActivity under Robolectric with the stand-in store, and what its screen shows. */
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		start(new Intent());
		System.out.println("wv loads: " + shadowOf(activity.webView).getLastLoadedUrl());
		System.out.println("MarkJs registered: " + (markJs() != null));
		System.out.println("bg, progressBar1, textview1 shown: " + activity.backgroundView.isShown() + ", "
				+ activity.loadProgressBar.isShown() + ", " + activity.loadingText.isShown());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Null when start raised no dialog, e.g. when the versions match and the network is up.
		if (dialog != null) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		}
		System.out.println("installed games recorded: " + markJs().getAllInstallInfo());
	}
}
