/*
 * Base for the Robolectric tests of MainActivity. Before each test it starts the StoreStub HTTP
 * server and empties the app's data folder. start() then builds the activity, joins its start-up
 * threads and drains the main looper. A suite-wide SecurityManager turns System.exit into an
 * exception only while exits() runs an action, so a test can assert that something quits the app
 * without ending the JVM. waitFor polls for work done on background threads, draining the looper
 * between tries.
 */
package com.example.gfamilymark;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;

import store.StoreStub;

/** Starts MainActivity as the host would: the stand-in store running, the app's data folder made and empty. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Emptied and made again before every test, so nothing a previous test wrote under it is seen.
	 */
	static final File DATA = new File("/data/data/com.example.publicgfamilymark");
	static final String STORE = "http://appstore.example:8082";

	private static class ExitTrapped extends SecurityException {
	}

	/**
	 * Volatile because checkExit reads it on whichever thread calls System.exit; it is true only
	 * while exits() runs.
	 */
	private static volatile boolean trapping;

	static {
		// one trap for the whole suite: System.exit(0) of the app throws while a test waits for it
		System.setSecurityManager(new SecurityManager() {
			// Every other permission is allowed, so installing this manager changes nothing but
			// exits.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				if (trapping) {
					throw new ExitTrapped();
				}
			}
		});
	}

	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void prepareHost() throws Exception {
		StoreStub.start();
		delete(DATA);
		DATA.mkdirs();
	}

	/**
	 * Depth-first, because File.delete fails on a directory that is not empty. A plain file or a
	 * missing path gives null from listFiles and goes straight to f.delete().
	 */
	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	/** Starts MainActivity and waits for its start-up threads. */
	void start(Intent intent) throws InterruptedException {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		// Joins only the InitThread and UpdateCheckThread instances still alive, so their start-up
		// work is done before the test looks; a thread that already ended is not in the map.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof InitThread || t instanceof UpdateCheckThread) {
				t.join();
			}
		}
		// Runs whatever those threads posted to the main looper, such as dialogs shown from their
		// results.
		idle();
	}

	static ShadowConnectivityManager network() {
		return shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	JsBridge markJs() {
		return (JsBridge) shadowOf(activity.webView).getJavascriptInterface("MarkJs");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 tries 20 ms apart, about 10 seconds, before failing with "timed out".
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 500);
			Thread.sleep(20);
			idle();
		}
	}

	/** Runs the action and tells whether it called System.exit. */
	static boolean exits(Runnable action) {
		trapping = true;
		try {
			action.run();
			// idle runs inside the trap too, so an exit from a Runnable posted by the action is
			// caught as well.
			idle();
			return false;
		} catch (ExitTrapped e) {
			return true;
		} finally {
			// Reset even when the exit was trapped, so an exit outside exits() is never turned
			// into an exception.
			trapping = false;
		}
	}
}
