/*
 * Checks the update command on Main against an update server built from stubs/web.json and started
 * with a given latest version. With no server running, a toast reports that the version could not
 * be fetched. Serving the installed version brings an up-to-date dialog, also when the installed
 * name has fewer parts. Serving 1.0.1 brings an offer dialog; accepting it downloads the APK and
 * starts an install intent for that file. tearDown stops the server only if a test started one and
 * clears LeadonApplication's static listener list.
 */
package com.lo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;

import com.lo.AppHarness;
import com.lo.app.LeadonApplication;
import com.lo.util.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import web.WebServer;

/** More → update asks the stand-in update server for its latest release. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private final AppHarness app = new AppHarness();
	private WebServer web;

	@After
	public void tearDown() {
		// The listener list is static, so it is cleared here to keep this test's listeners from
		// reaching the next test.
		LeadonApplication.mListeners.clear();
		if (web != null) {
			web.stop();
		}
		app.close();
	}

	private static boolean alertSays(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void newerReleaseOfferedDownloadedAndInstalled() throws Exception {
		// The server names 1.0.1 as latest, newer than the installed 1.0.0 that the up-to-date
		// test reports.
		web = new WebServer(new File("stubs/web.json"), "1.0.1");
		web.start();
		// External storage is reported mounted, since the download goes under UPDATE_APK_DIR_PATH.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Main main = app.loginToMain();
		// The platform's view of the packages: the app and the download are signed alike
		File apk = new File(Constants.UPDATE_APK_DIR_PATH + "appvendor_1.0.1.apk");
		// Deleted first, so the length check at the end proves this run wrote the file.
		apk.delete();
		PackageManager pm = main.getPackageManager();
		Signature signature = new Signature("0a0b0c0d");
		shadowOf(pm).getInternalMutablePackageInfo(main.getPackageName()).signatures = new Signature[] { signature };
		PackageInfo archive = new PackageInfo();
		archive.packageName = main.getPackageName();
		archive.signatures = new Signature[] { signature };
		shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);

		// The dialog shown before is captured so the wait accepts only a new one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		main.update(null);
		assertTrue(AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& alertSays("·天气按所选城市显示\n·修正更新下载"), 10000));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件更新(1.0.1)", shadowOf(offer).getTitle().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Intent[] install = new Intent[1];
		// Each poll takes the next started activity and keeps it in install[0] for the checks
		// after the wait.
		assertTrue(AppHarness.waitFor(() -> (install[0] = shadowOf(main.getApplication()).getNextStartedActivity()) != null
				&& Intent.ACTION_VIEW.equals(install[0].getAction()), 10000));
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals("file://" + apk, install[0].getDataString());
		assertTrue(apk.length() > 0);
	}

	@Test
	public void upToDateAndUnreachableServer() throws Exception {
		Main main = app.loginToMain();
		// No server is running yet, so the version request cannot be answered.
		main.update(null);
		assertTrue(AppHarness.waitFor(() -> "无法获取版本信息".equals(ShadowToast.getTextOfLatestToast()), 10000));

		web = new WebServer(new File("stubs/web.json"), "1.0.0");
		web.start();
		main.update(null);
		assertTrue(AppHarness.waitFor(() -> alertSays("当前是最新版本:1.0.0版"), 10000));

		// An installed name with fewer parts than the latest's: 1.0 is 1.0.0
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionName = "1.0";
		main.update(null);
		// The dialog shows the installed name as it stands, 1.0, not 1.0.0.
		assertTrue(AppHarness.waitFor(() -> alertSays("当前是最新版本:1.0版"), 10000));
	}
}
