/*
 * Checks MainActivity's screen and its reactions to WebView events. No real page loads here, so
 * tests call the WebViewClient and WebChromeClient the activity installed directly, through
 * Robolectric's shadows. Dialogs are read back from ShadowAlertDialog or from the activity's
 * timeoutDialog and errorDialog fields. Their exit buttons are pressed inside exits(), so a
 * trapped System.exit shows as true. Tests lower loadTimeoutMs on the activity so the load timer
 * fires within waitFor's ten seconds.
 */
package com.example.gfamilymark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.example.publicgfamilymark.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

public class MainActivityTest extends AppTestBase {
	@Test
	public void startShowsTheStorePageFullScreenWithTheBridge() throws Exception {
		// Marks external storage mounted, so the download folder asserted at the end can be made
		// there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start(new Intent());
		// With no gfamilyurl extra the WebView loads the store's index page.
		assertEquals(STORE + "/appStore/choice_getIndexInfo", shadowOf(activity.webView).getLastLoadedUrl());
		assertNotNull(markJs());
		// Tests the FLAG_FULLSCREEN bit alone, since the window may carry other flags.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The loading views stay visible until onPageFinished, which the next test drives.
		assertEquals(View.VISIBLE, activity.backgroundView.getVisibility());
		assertEquals(View.VISIBLE, activity.loadProgressBar.getVisibility());
		assertEquals(View.VISIBLE, activity.loadingText.getVisibility());
		// the download folder is made on the external storage on the first start
		assertEquals(Environment.getExternalStorageDirectory() + "/GfamilyMark/", markJs().downloadDir);
	}

	@Test
	public void startLoadsTheIntentUrlInstead() throws Exception {
		start(new Intent().putExtra("gfamilyurl", STORE + "/appStore/other"));
		assertEquals(STORE + "/appStore/other", shadowOf(activity.webView).getLastLoadedUrl());
		// a page of another host gets no bridge: the store's page loads
		start(new Intent().putExtra("gfamilyurl", "http://other.example/page"));
		// start() replaced controller and activity, so this reads the second activity's WebView.
		assertEquals(STORE + "/appStore/choice_getIndexInfo", shadowOf(activity.webView).getLastLoadedUrl());
	}

	@Test
	public void startWithoutNetworkShowsTheFaultDialogWhoseButtonExits() throws Exception {
		network().setActiveNetworkInfo(null);
		start(new Intent());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("故障", shadowOf(dialog).getTitle());
		assertEquals("网络未连接！", shadowOf(dialog).getMessage());
		// Offline at start, the activity builds no WebView at all and shows only the dialog.
		assertNull(activity.webView);
		assertTrue(exits(() -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()));
	}

	@Test
	public void loadingMovesTheBarAndTheFinishedPageHidesTheLoadingViews() throws Exception {
		start(new Intent());
		WebView wv = activity.webView;
		// The chrome client's progress of 40 sets the bar to 40.
		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 40);
		idle();
		assertEquals(40, activity.loadProgressBar.getProgress());
		// A 50 ms timer makes the timeout dialog appear within the wait below.
		activity.loadTimeoutMs = 50;
		shadowOf(wv).getWebViewClient().onPageStarted(wv, activity.homeUrl, null);
		idle();
		// onPageStarted gives the WebView the R.drawable.back background.
		assertEquals(R.drawable.back, shadowOf(wv.getBackground()).getCreatedFromResId());
		waitFor(() -> activity.timeoutDialog != null);
		Dialog timeout = activity.timeoutDialog;
		// A page finishing after the timeout fired dismisses that dialog and clears the field.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, activity.homeUrl);
		idle();
		assertEquals(View.INVISIBLE, activity.backgroundView.getVisibility());
		assertEquals(View.INVISIBLE, activity.loadProgressBar.getVisibility());
		assertEquals(View.INVISIBLE, activity.loadingText.getVisibility());
		assertFalse(timeout.isShowing());
		assertNull(activity.timeoutDialog);

		// a page started again before it finished: the first start's timer times nothing out
		activity.loadTimeoutMs = 300;
		shadowOf(wv).getWebViewClient().onPageStarted(wv, activity.homeUrl, null);
		idle();
		shadowOf(wv).getWebViewClient().onPageStarted(wv, activity.homeUrl, null);
		idle();
		shadowOf(wv).getWebViewClient().onPageFinished(wv, activity.homeUrl);
		idle();
		// 600 ms is twice the 300 ms timeout, enough for a timer from either start to fire; the
		// field staying null shows neither timed the finished page out.
		Thread.sleep(600);
		idle();
		assertNull(activity.timeoutDialog);
	}

	@Test
	public void loadTimeoutAsksToRetryOrExit() throws Exception {
		start(new Intent());
		activity.loadTimeoutMs = 50;
		shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, activity.homeUrl, null);
		waitFor(() -> activity.timeoutDialog != null);
		// the timer's thread does not stay behind in the task
		waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(frame -> frame.getClassName().equals(TimeoutTask.class.getName())));
		// A frame of TimeoutTask on any thread's stack would mean its timer was still running.
		AlertDialog dialog = (AlertDialog) activity.timeoutDialog;
		assertEquals("异常", shadowOf(dialog).getTitle());
		assertEquals("网络连接超时，是否重试？", shadowOf(dialog).getMessage());
		// Retry and exit sit on opposite buttons in the two dialogs: negative retries here,
		// positive in the error dialog.
		assertRetryReloadsAndExitExits(dialog, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void loadErrorAsksToRetryOrExit() throws Exception {
		start(new Intent());
		shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView, -2, "", activity.homeUrl);
		idle();
		AlertDialog dialog = (AlertDialog) activity.errorDialog;
		assertEquals("异常", shadowOf(dialog).getTitle());
		assertEquals("异常:网络未连接，请确认您的网络连接。", shadowOf(dialog).getMessage());
		assertRetryReloadsAndExitExits(dialog, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE);
	}

	private void assertRetryReloadsAndExitExits(AlertDialog dialog, int retry, int exit) {
		assertEquals("重试", dialog.getButton(retry).getText());
		// Loads about:blank first, so the last loaded URL can become homeUrl only through the
		// retry button.
		activity.webView.loadUrl("about:blank");
		dialog.getButton(retry).performClick();
		idle();
		assertEquals(activity.homeUrl, shadowOf(activity.webView).getLastLoadedUrl());
		assertEquals("退出", dialog.getButton(exit).getText());
		assertTrue(exits(() -> dialog.getButton(exit).performClick()));
	}

	@Test
	public void backAndUpAreSentOnAsDelete() throws Exception {
		start(new Intent());
		// Both keys return true, so the activity consumes them instead of the framework.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
		// the page takes no key here, so each DEL comes back to the activity, which logs it
		assertEquals(2, ShadowLog.getLogsForTag(MainActivity.logTag).stream()
				.filter(log -> log.msg.equals("keyCode=" + KeyEvent.KEYCODE_DEL)).count());
	}

	@Test
	public void menuAsksBeforeExiting() throws Exception {
		start(new Intent());
		// Creates the options menu first, as the framework would before the MENU key arrives.
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("提示", shadowOf(dialog).getTitle());
		assertEquals("是否退出家魔方？", shadowOf(dialog).getMessage());
		assertEquals("继续使用", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// Continuing dismisses the dialog without exiting.
		assertFalse(exits(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
		assertFalse(dialog.isShowing());
		// The label's spaces are part of the expected text.
		assertEquals("退    出", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertTrue(exits(() -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()));
		// exitGfamily ran: the bridge's receivers are gone
		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void thePageSwallowsMovesScrollsAndLongClicksAndLogsConsoleMessages() throws Exception {
		start(new Intent());
		WebView wv = activity.webView;
		// Moves are consumed (true) but a press is not (false), so taps still reach the page.
		assertTrue(shadowOf(wv).getOnTouchListener().onTouch(wv, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0)));
		assertFalse(shadowOf(wv).getOnTouchListener().onTouch(wv, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		// Scroll events are swallowed through dispatchGenericMotionEvent.
		assertTrue(wv.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, 1, 0)));
		// Returning true consumes the long click, so the WebView's own long-press handling does
		// not run.
		assertTrue(shadowOf(wv).getOnLongClickListener().onLongClick(wv));
		assertTrue(shadowOf(wv).getWebChromeClient().onConsoleMessage(
				new ConsoleMessage("hello", "page.js", 3, ConsoleMessage.MessageLevel.ERROR)));
		// The console message is logged at its own level under the "Console" tag, as "Console:
		// message source:line".
		assertTrue(ShadowLog.getLogsForTag("Console").stream()
				.anyMatch(log -> log.type == Log.ERROR && log.msg.equals("Console: hello page.js:3")));
	}

	@Test
	public void destroyUnregistersTheReceivers() throws Exception {
		start(new Intent());
		// Destroying the activity alone, without exitGfamily, also unregisters the bridge's
		// receivers.
		controller.destroy();
		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
	}
}
