/*
 * Starts the info screen directly and checks three things: the version text, the bug report flow
 * and the licence page. The report dialog takes a note; with no device log to dump, a toast says
 * so and the dialog closes. The licence button opens a WebView activity that loads license.html
 * from the assets, and the asset is read to show it exists.
 */
package com.quanenix.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.quanenix.sec.support.AppSecGlobals;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J23: the info screen shows the version, opens the licence page from the assets and prepares a
 * bug report (here, with no device log to attach, it says so).
 */
@RunWith(RobolectricTestRunner.class)
public class InfoTest
{
	private final TestHost host = new TestHost();

	@Test
	public void versionLicenceAndBugReport() throws Exception
	{
		// Set before the activity starts, so the global context is in place when the screen
		// builds.
		AppSecGlobals.appContext = TestHost.app();
		AppInfo info = (AppInfo) host.start(new Intent(TestHost.app(), AppInfo.class));
		// Only the ending is checked, so any text before the version line is free.
		assertTrue(((TextView) info.findViewById(R.id.infoTextView)).getText().toString().endsWith("Version: 2.5.0"));

		info.findViewById(R.id.bug_notification).performClick();
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(report).getView()).setText("the app froze");
		report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the OK button posted; the toast and the closed dialog only appear after
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Impossible to dump logcat", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());

		info.findViewById(R.id.license_button).performClick();
		// Starts the activity the licence button asked for, so current() returns it.
		host.follow();
		LicenseWebActivity licence = (LicenseWebActivity) host.current();
		String url = shadowOf((WebView) licence.findViewById(R.id.web_view)).getLastLoadedUrl();
		assertEquals("file:///android_asset/license.html", url);
		// read() returns -1 on an empty asset, so > 0 needs a non-zero first byte.
		assertTrue(TestHost.app().getAssets().open("license.html").read() > 0);
	}
}
