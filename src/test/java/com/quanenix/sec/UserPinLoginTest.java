package com.quanenix.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.RemoteComHandler;
import com.quanenix.sec.support.AppSecGlobals;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.vedo.R;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.panel.PanelStandIn;

/**
 * J5: on the main screen the engine asks the user's PIN once the device is logged in; a wrong PIN
 * brings the login-error dialog, whose Retry asks again, and the right one logs the user in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserPinLoginTest
{
	private PanelStandIn panel;

	@Before
	public void setUp() throws Exception
	{
		panel = new PanelStandIn(0).start();
		Context ctx = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putLong(UiUnitSettings.serverIdSetting, 4660L << 8)
				.putString(UiUnitSettings.serverIp, "127.0.0.1")
				.putString(UiUnitSettings.serverPortSetting, String.valueOf(panel.getPort()))
				.putString(UiUnitSettings.deviceId, "1")
				.putString(UiUnitSettings.devicePwd, "1234")
				.commit();
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		AppSecGlobals.appContext = ctx;
	}

	@After
	public void tearDown()
	{
		AppSecEngine.getInstance().destroyRemoteComHandler(true);
		AppSecEngine.setCurrentCtx(null);
		AppSecEngine.setCurrentHandler(null);
		panel.stop();
	}

	// Runs the main looper until the condition holds
	private static void pumpUntil(Callable<Boolean> done) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!done.call() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue("timed out", done.call());
	}

	// The next dialog other than the login progress
	private static AlertDialog nextDialog(final Dialog previous) throws Exception
	{
		pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				Dialog d = ShadowAlertDialog.getLatestDialog();
				return d != null && d != previous && d.isShowing() && !(d instanceof ProgressDialog);
			}
		});
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	// Runs the main looper only until the PIN is sent, so that the screen's later work (not under
	// test here) stays queued
	private static void enterPin(AlertDialog pinDialog, String pin)
	{
		((EditText) shadowOf(pinDialog).getView()).setText(pin);
		pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		RemoteComHandler handler = AppSecEngine.getInstance().getRemoteComHandler();
		while (handler.getUserLoginState() == RemoteComHandler.userLoginStates.USER_NO_LOGGED
				&& !shadowOf(Looper.getMainLooper()).isIdle())
			shadowOf(Looper.getMainLooper()).runOneTask();
	}

	@Test
	public void wrongPinShowsTheLoginErrorAndTheRightPinLogsTheUserIn() throws Exception
	{
		// The service sends the device login; the main screen starts the link and, once the device
		// is logged in, the engine asks the PIN
		Robolectric.buildService(AppSecService.class).create();
		Robolectric.buildActivity(AppSecUIMain.class).setup();

		AlertDialog pin = nextDialog(null);
		assertEquals(RemoteComHandler.remoteComStates.DEV_LOGIN, AppSecEngine.getInstance().getRemoteComHandler().getRemoteComState());

		enterPin(pin, "111111");
		AlertDialog error = nextDialog(pin);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_user_unknown), shadowOf(error).getMessage());

		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog again = nextDialog(error);
		enterPin(again, "123456");

		final RemoteComHandler handler = AppSecEngine.getInstance().getRemoteComHandler();
		long end = System.currentTimeMillis() + 20000;
		while (handler.getRemoteComState() != RemoteComHandler.remoteComStates.USER_LOGIN && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(RemoteComHandler.remoteComStates.USER_LOGIN, handler.getRemoteComState());
		assertNotEquals(0, RemoteComDataBase.TOKEN);
		assertEquals(123456, (int) AppSecGlobals.user_pwd);
	}
}
