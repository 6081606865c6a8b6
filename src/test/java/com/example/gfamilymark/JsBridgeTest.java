/*
 * Drives JsBridge the way the page would and checks the results: record states through
 * gameCurrState, files in the download folder, and the javascript: URLs the bridge loads back into
 * the WebView. Downloads really go to StoreStub over HTTP, so their ends are awaited with waitFor
 * rather than asserted at once. recordPaused plants a paused record plus a truncated file. That
 * lets resuming, cancelling, deleting and installing be tested without a download first.
 */
package com.example.gfamilymark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.example.installer.InstallDao;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import store.StoreStub;

/** The page's calls, through the MarkJs object on MainActivity's WebView. Each test has its own game ids. */
public class JsBridgeTest extends AppTestBase {
	/**
	 * Package name recorded for every game here; the package broadcasts and the launcher setup
	 * match on it.
	 */
	static final String SNAKE = "com.example.snake";
	Application app;
	JsBridge js;
	/**
	 * The exact bytes StoreStub serves for snake.apk, which every finished download is compared
	 * against.
	 */
	byte[] served;

	@Before
	public void startApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		start(new Intent());
		js = markJs();
		served = Files.readAllBytes(StoreStub.DIR.resolve("apk/snake.apk"));
	}

	static String url(int gameId) {
		// StoreStub picks the file by the path alone and ignores the query, so every id gets the
		// same APK; the gameId only keeps each test's local file name distinct.
		return STORE + "/apk/snake.apk?gameId=" + gameId + "&v=2";
	}

	File file(int gameId) {
		// the local name is the URL's part between its last '/' and its last '&'
		return new File(js.downloadDir, "snake.apk?gameId=" + gameId);
	}

	/** A game recorded as an earlier run leaves it: its download paused with some of its bytes on disk. */
	File recordPaused(int gameId, int bytes) throws Exception {
		// The arguments are id, state, open state, package, local file name, URL and full size.
		// The size lets progress be computed as bytes on disk over size.
		new InstallDao(app).insertInstallInfo(gameId, InstallStateCodes.STATE_PAUSED, InstallStateCodes.INSTALLING,
				SNAKE, file(gameId).getName(), url(gameId), served.length);
		// Arrays.copyOf to fewer bytes keeps the head of the APK, as an interrupted download
		// would; served.length gives a complete file and 0 an empty one.
		Files.write(file(gameId).toPath(), Arrays.copyOf(served, bytes));
		return file(gameId);
	}

	String lastPageCall() {
		// The bridge answers the page by loading a javascript: URL, so the last loaded URL is its
		// last call.
		return shadowOf(activity.webView).getLastLoadedUrl();
	}

	@Test
	public void setDownloadInfoDownloadsTheGameIntoTheDownloadFolder() throws Exception {
		js.setDownloadInfo(11, SNAKE, url(11));
		assertEquals(InstallStateCodes.STATE_DOWNLOADING, js.gameCurrState(11));
		assertEquals("[11]", js.getAllDownloadingInfo());
		// Progress is exactly 1f only once all bytes are written, so this waits out the real
		// transfer from StoreStub.
		waitFor(() -> js.getDownloadProgrees(11) == 1f);
		assertEquals(InstallStateCodes.DOWNLOADED, js.gameCurrState(11));
		assertArrayEquals(served, Files.readAllBytes(file(11).toPath()));
		// A finished download leaves the downloading list, though its state stays DOWNLOADED.
		assertEquals("[]", js.getAllDownloadingInfo());
		// with the task gone, from the file and the recorded size, leaving no file open
		int open = new File("/proc/self/fd").list().length;
		// Counts this process's open descriptors under /proc (Linux only). If each call left one
		// file open, 100 calls would add 100, so a bound of 50 tells a leak apart from unrelated
		// noise.
		for (int i = 0; i < 100; i++) {
			assertEquals(1f, js.getDownloadProgrees(11), 0f);
		}
		assertTrue(new File("/proc/self/fd").list().length < open + 50);

		// deleted, the game downloads again
		js.deletePackage(11);
		// Waits rather than asserts, since the file need not be gone yet when deletePackage
		// returns.
		waitFor(() -> !file(11).exists());
		js.setDownloadInfo(11, SNAKE, url(11));
		waitFor(() -> js.getDownloadProgrees(11) == 1f);
		assertArrayEquals(served, Files.readAllBytes(file(11).toPath()));
	}

	@Test
	public void pauseDownloadStopsAndResumeDownloadGoesOnFromTheBytesOnDisk() throws Exception {
		js.setDownloadInfo(12, SNAKE, url(12));
		// Paused at once, before any bytes need arrive; a paused id still counts in
		// getAllDownloadingInfo.
		js.pauseDownload(12);
		assertEquals(InstallStateCodes.STATE_PAUSED, js.gameCurrState(12));
		assertEquals("[12]", js.getAllDownloadingInfo());

		File apk = recordPaused(112, 5000);
		// Progress of a record with no running task comes from the file: 5000 bytes over the
		// recorded size, e.g. 0.5 for a 10000-byte APK.
		assertEquals(5000f / served.length, js.getDownloadProgrees(112), 1e-6f);
		js.resumeDownload(112);
		assertEquals(InstallStateCodes.STATE_DOWNLOADING, js.gameCurrState(112));
		waitFor(() -> js.getDownloadProgrees(112) == 1f);
		// The file equals served only if the resumed bytes land after the 5000 already on disk,
		// which StoreStub makes possible by answering a Range request with 206 and the rest.
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void cancleDownloadResetsTheStateAndDeletesTheFile() throws Exception {
		File apk = recordPaused(13, 100);
		js.cancleDownload(13);
		// The state resets at once, while the file may go later, hence the wait below.
		assertEquals(InstallStateCodes.NONE, js.gameCurrState(13));
		waitFor(() -> !apk.exists());
	}

	@Test
	public void deletePackageDeletesTheFileAndTellsThePage() throws Exception {
		File apk = recordPaused(14, served.length);
		js.deletePackage(14);
		waitFor(() -> !apk.exists());
		// The package name goes to the page quoted as a JavaScript string argument.
		assertEquals("javascript:android.deletePackageOk(\"" + SNAKE + "\")", lastPageCall());
		assertEquals(InstallStateCodes.NONE, js.gameCurrState(14));
	}

	@Test
	public void apkisInstallOpensTheInstallerOnTheFile() throws Exception {
		File apk = recordPaused(15, served.length);
		// Owner-only first, so the later change of mode can come only from apkisInstall.
		Files.setPosixFilePermissions(apk.getParentFile().toPath(), PosixFilePermissions.fromString("rwx------"));
		js.apkisInstall(15);
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(apk), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// the installer may read the private download folder; no other app may write in it
		waitFor(() -> !mode(apk.getParentFile()).equals("rwx------"));
		// Exactly owner rwx, group and others r-x; waitFor above allows the change to happen off
		// the calling thread.
		assertEquals("rwxr-xr-x", mode(apk.getParentFile()));
	}

	static String mode(File f) {
		try {
			return PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Test
	public void apkUnInstallOpensTheUninstallerForThePackage() throws Exception {
		// No bytes are needed: the uninstaller is aimed by the record's package name alone.
		recordPaused(16, 0);
		js.apkUnInstall(16);
		Intent uninstaller = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstaller.getAction());
		assertEquals(Uri.parse("package:" + SNAKE), uninstaller.getData());
	}

	@Test
	public void openAppStartsTheLauncherActivityAndMarksItOpened() throws Exception {
		recordPaused(17, 0);
		// not installed: nothing opens
		js.openApp(17);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Registers SNAKE with an activity filtering MAIN and LAUNCHER, so a launch intent for the
		// package can be resolved.
		PackageInfo game = new PackageInfo();
		game.packageName = SNAKE;
		shadowOf(app.getPackageManager()).installPackage(game);
		ComponentName launcher = new ComponentName(SNAKE, SNAKE + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		js.openApp(17);
		assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
		// 100 is this app, which the sync at start found in the store
		assertEquals("[100,17]", js.getAllPlayInfo());
	}

	@Test
	public void informationCallsAnswerAsWritten() throws Exception {
		// An id with no record reads as NONE.
		assertEquals(InstallStateCodes.NONE, js.gameCurrState(18));
		assertEquals("1.0", js.getLocalVersionName());
		assertEquals(0, js.checkTFCard());
		// 512 * 1024 * 1024 is 536870912 and 1024 * 1024 * 1024 is 1073741824, the sizes the
		// bridge is expected to report here.
		assertEquals(512 * 1024 * 1024, js.getMemorySize());
		assertEquals(1024 * 1024 * 1024, js.getSdCardSize());
		assertEquals(0, js.getAllUpdateInfo());
	}

	@Test
	public void exitGfamilyPausesDownloadsClearsCachesAndUnregistersTheReceivers() throws Exception {
		// A file under the cache folder, whose disappearance shows that exitGfamily cleared the
		// caches.
		File cached = new File(app.getCacheDir(), "databases/cache.db");
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		js.setDownloadInfo(20, SNAKE, url(20));
		// True only if exitGfamily reached System.exit; the checks after it see the state it left.
		assertTrue(exits(js::exitGfamily));
		assertEquals(InstallStateCodes.STATE_PAUSED, js.gameCurrState(20));
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
		// The cache file may be removed after the exit call, hence the wait.
		waitFor(() -> !cached.exists());
	}

	@Test
	public void packageBroadcastsUpdateTheRecordAndTellThePage() throws Exception {
		File apk = recordPaused(21, served.length);
		// idle delivers the broadcast to the receivers the bridge registered; the package: URI
		// names the game.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + SNAKE)));
		idle();
		assertEquals(InstallStateCodes.STATE_INSTALLED, js.gameCurrState(21));
		// 100 is the record made for this app by the sync at start.
		assertEquals("[100,21]", js.getAllInstallInfo());
		assertEquals("javascript:android.installOk(\"" + SNAKE + "\")", lastPageCall());
		// The APK is deleted once the game is installed.
		waitFor(() -> !apk.exists());

		// an update removes the old version first: the record stays
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + SNAKE))
				.putExtra(Intent.EXTRA_REPLACING, true));
		idle();
		// With EXTRA_REPLACING the removal is part of an update, so the record keeps
		// STATE_INSTALLED.
		assertEquals(InstallStateCodes.STATE_INSTALLED, js.gameCurrState(21));

		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + SNAKE)));
		idle();
		// A plain removal resets the record to NONE and tells the page through uninstallOk.
		assertEquals(InstallStateCodes.NONE, js.gameCurrState(21));
		assertEquals("javascript:android.uninstallOk(\"" + SNAKE + "\")", lastPageCall());
	}

	@Test
	public void lostNetworkPausesDownloadsAndTheNetworkBackResumesThem() throws Exception {
		js.setDownloadInfo(22, SNAKE, url(22));
		// No active network means offline; the CONNECTIVITY_ACTION broadcast makes the receiver
		// read it.
		network().setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(InstallStateCodes.STATE_PAUSED, js.gameCurrState(22));
		// pausedIds holds the ids paused by the loss and is emptied when they resume, as the
		// asserts below show.
		assertEquals(Arrays.asList(22), js.pausedIds);

		// A connected Wi-Fi network, so the next broadcast finds the device online.
		network().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals(InstallStateCodes.STATE_DOWNLOADING, js.gameCurrState(22));
		assertTrue(js.pausedIds.isEmpty());
		waitFor(() -> js.getDownloadProgrees(22) == 1f);
		assertArrayEquals(served, Files.readAllBytes(file(22).toPath()));
	}

	@Test
	public void aFailedDownloadEndsPaused() throws Exception {
		// nothing listens on port 8083
		js.setDownloadInfo(23, SNAKE, "http://appstore.example:8083/apk/snake.apk?gameId=23&v=2");
		// A failed connection ends in STATE_PAUSED rather than NONE, so the record stays for a
		// later resume.
		waitFor(() -> js.gameCurrState(23) == InstallStateCodes.STATE_PAUSED);
	}
}
