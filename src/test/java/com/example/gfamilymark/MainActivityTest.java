package com.example.gfamilymark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTestBase {
	@Test
	public void startShowsTheStorePageFullScreenWithTheBridge() throws Exception {
		start(new Intent());
		assertEquals(STORE + "/appStore/choice_getIndexInfo", shadowOf(activity.webView).getLastLoadedUrl());
		assertNotNull(markJs());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(View.VISIBLE, activity.backgroundView.getVisibility());
		assertEquals(View.VISIBLE, activity.loadProgressBar.getVisibility());
		assertEquals(View.VISIBLE, activity.loadingText.getVisibility());
	}

	@Test
	public void startLoadsTheIntentUrlInstead() throws Exception {
		start(new Intent().putExtra("gfamilyurl", STORE + "/appStore/other"));
		assertEquals(STORE + "/appStore/other", shadowOf(activity.webView).getLastLoadedUrl());
	}

	@Test
	public void startWithoutNetworkShowsTheFaultDialogWhoseButtonExits() throws Exception {
		network().setActiveNetworkInfo(null);
		start(new Intent());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("故障", shadowOf(dialog).getTitle());
		assertEquals("网络未连接！", shadowOf(dialog).getMessage());
		assertNull(activity.webView);
		assertTrue(exits(() -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()));
	}
}
