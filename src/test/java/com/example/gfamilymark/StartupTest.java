/*
 * Covers MainActivity's start-up work: the update check against StoreStub and the sync of install
 * records with the packages on the device. The app's own version comes from the package manager's
 * info. Tests change it before start() to steer the comparison with the 1.1 the store offers.
 * Accepting the update downloads GfamilyMark.apk into external storage and then opens the system
 * installer on it.
 */
package com.example.gfamilymark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import com.example.installer.InstallDao;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import store.StoreStub;

public class StartupTest extends AppTestBase {
	@Test
	public void newerVersionOffersTheUpdateAndInstallsTheDownload() throws Exception {
		// Mounted storage lets the update APK be written under GfamilyMark/ on external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start(new Intent());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("软件更新", shadowOf(dialog).getTitle());
		assertEquals("当前版本：1.0，发现新版本：1.1", shadowOf(dialog).getMessage());

		// Declining the update makes no progress dialog.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(activity.progressDialog);

		// Accepting opens the progress dialog and starts the download.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("正在更新", shadowOf(activity.progressDialog).getTitle());
		File apk = new File(Environment.getExternalStorageDirectory(), "GfamilyMark/GfamilyMark.apk");
		byte[] served = Files.readAllBytes(StoreStub.DIR.resolve("apk/GfamilyMark.apk"));
		// peekNextStartedActivity leaves the intent for getNextStartedActivity below; it appears
		// only after the download, so it marks the end.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
		// The progress dialog is dismissed by the time the installer starts.
		assertFalse(activity.progressDialog.isShowing());
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(apk), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	@Test
	public void theSameVersionOpensNothing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Raising the installed version to the store's 1.1 leaves nothing to offer, so no dialog
		// is made.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
		start(new Intent());
		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void versionsAreComparedPartByPart() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Split by part, 1.0.5 against 1.1 is decided at the second part, where 0 is less than 1,
		// so the update is offered.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.5";
		start(new Intent());
		assertEquals("当前版本：1.0.5，发现新版本：1.1", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void startSyncsTheRecordsWithTheInstalledApps() throws Exception {
		InstallDao dao = new InstallDao(RuntimeEnvironment.getApplication());
		// A download recorded as running, with no file behind it.
		dao.insertInstallInfo(501, InstallStateCodes.STATE_DOWNLOADING, InstallStateCodes.INSTALLING,
				"com.example.partial", "partial.apk", STORE + "/apk/snake.apk?gameId=501&v=1", 0);
		// Recorded as installed, though its package is not on the device.
		dao.insertInstallInfo(502, InstallStateCodes.STATE_INSTALLED, InstallStateCodes.INSTALLING,
				"com.example.gone", "", "", 0);
		// Two packages on the device: one the store's catalog knows and one it does not.
		for (String name : new String[] {"com.example.snake", "com.example.other"}) {
			PackageInfo app = new PackageInfo();
			app.packageName = name;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
		}
		start(new Intent());
		// A download left running is reset to PAUSED at start, so it waits for a resume.
		assertEquals(InstallStateCodes.STATE_PAUSED, markJs().gameCurrState(501));
		// A record whose package is gone reads as NONE.
		assertEquals(InstallStateCodes.NONE, markJs().gameCurrState(502));
		// the store knows snake (1) and this app (100), not com.example.other
		assertEquals("[1,100]", markJs().getAllInstallInfo());
		// Synced installed games are listed among the played ones too.
		assertEquals("[1,100]", markJs().getAllPlayInfo());
	}
}
