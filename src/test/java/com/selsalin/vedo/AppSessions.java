/*
 * Helpers that bring the app to a given point and wait on TestHost pumping for each result.
 * userOnMainScreen chains them: unitSaved writes and saves the unit, launch and waitFor bring up
 * AppSecUIMain, userLogin types the PIN, and a last wait needs a negative UI refresh counter and
 * the first home tab built. state() is the probe the waits share for the link.
 */
package com.selsalin.vedo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.AppSecService;
import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.remotecom.RemoteComHandler;
import com.quanenix.sec.support.AppSecGlobals;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.ui.gui.component.HomeFragment;

import java.util.Collections;

/** The app brought to a given point against the stand-in panel, as a user and the system would. */
public final class AppSessions
{
	/** The state of the link to the panel, or null while there is none. */
	public static RemoteComHandler.remoteComStates state()
	{
		return AppSecEngine.getInstance().isRemoteComHandlerCreated() ? AppSecEngine.getInstance().getRemoteComHandler().getRemoteComState() : null;
	}

	/** The unit pointed at the stand-in and saved, as the settings screen saves it. */
	public static void unitSaved(TestHost host) throws Exception
	{
		host.startPanel().pointUnitAtPanel().wifi(true);
		// appContext is set to the Robolectric application before saving, since nothing has been
		// launched at this point.
		AppSecGlobals.appContext = TestHost.app();
		UiUnitSettings.saveCurrentUnitSettings();
	}

	/**
	 * Another app is on screen while the system starts the app's service, which connects to the
	 * unit by itself; true once the device is logged in and the unit's data read.
	 */
	public static boolean inBackground(TestHost host) throws Exception
	{
		// The shadow ActivityManager reports a single task with a launcher on top, so the app sees
		// another app in front when its service starts.
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("com.android.launcher", "Launcher");
		shadowOf((ActivityManager) TestHost.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(other));
		TestHost.app().startService(new Intent(TestHost.app(), AppSecService.class));
		// follow creates the service from the start intent queued just above.
		host.follow();
		// Ready means DEV_LOGIN, needFirstReload cleared and a negative UI refresh counter, all
		// within 30 s.
		return host.pumpUntil(() -> state() == RemoteComHandler.remoteComStates.DEV_LOGIN
				&& !AppSecGlobals.needFirstReload && AppSecEngine.getInstance().getUIRefreshCounter() < 0, 30000);
	}

	/** Waits for a showing dialog other than previous and the progress ones. */
	public static AlertDialog nextDialog(TestHost host, final Dialog previous) throws Exception
	{
		// Progress dialogs are skipped, so the result is the next dialog waiting for input; the
		// cast fails if that dialog is not an AlertDialog.
		assertTrue(host.pumpUntil(() -> TestHost.dialog() != null && TestHost.dialog() != previous && !(TestHost.dialog() instanceof ProgressDialog), 20000));
		return (AlertDialog) TestHost.dialog();
	}

	/** Types the code into the dialog that asks the PIN and confirms it. */
	public static void enterPin(AlertDialog pin, String code)
	{
		((EditText) shadowOf(pin).getView()).setText(code);
		pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Gives the PIN the main screen asks for; true once the user is logged in. */
	public static boolean userLogin(TestHost host, String pin) throws Exception
	{
		// A PIN dialog is recognised as an AlertDialog whose view is an EditText.
		host.pumpUntil(() -> TestHost.dialog() instanceof AlertDialog && shadowOf((AlertDialog) TestHost.dialog()).getView() instanceof EditText, 20000);
		enterPin((AlertDialog) TestHost.dialog(), pin);
		return host.pumpUntil(() -> state() == RemoteComHandler.remoteComStates.USER_LOGIN, 20000);
	}

	/** Launched, on the main screen with the user logged in, the unit's data read and the first tab up. */
	public static AppSecUIMain userOnMainScreen(TestHost host, String pin) throws Exception
	{
		unitSaved(host);
		host.launch();
		AppSecUIMain main = host.waitFor(AppSecUIMain.class, 30000);
		// Any failed wait returns null instead of throwing, so callers assert on the result.
		if (main == null || !userLogin(host, pin)
				|| !host.pumpUntil(() -> AppSecEngine.getInstance().getUIRefreshCounter() < 0 && HomeFragment.getInstance().tabActivity[0] != null, 20000))
			return null;
		// One more second of pumping runs work queued after the first tab appears, before the test
		// goes on.
		host.pump(1000);
		return main;
	}
}
