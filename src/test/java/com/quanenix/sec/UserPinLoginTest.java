/*
 * Drives the app from launch to a user login against a panel that the test host starts locally.
 * The main screen's PIN dialog appears while the link is in device login. A wrong PIN leads to the
 * login-error dialog, whose positive button brings the PIN prompt back, and the right PIN moves
 * the link to user login. TestHost owns the panel and the app and is stopped after each test.
 */
package com.quanenix.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.RemoteComHandler;
import com.quanenix.sec.support.AppSecGlobals;
import com.selsalin.vedo.AppSessions;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J5: on the main screen the engine asks the user's PIN once the device is logged in; a wrong PIN
 * brings the login-error dialog, whose Retry asks again, and the right one logs the user in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserPinLoginTest
{
	private final TestHost host = new TestHost();

	@After
	public void tearDown()
	{
		host.stop();
	}

	@Test
	public void wrongPinShowsTheLoginErrorAndTheRightPinLogsTheUserIn() throws Exception
	{
		host.startPanel().pointUnitAtPanel().wifi(true);
		host.launch();
		assertNotNull(host.waitFor(AppSecUIMain.class, 30000));

		AlertDialog pin = AppSessions.nextDialog(host, null);
		assertEquals(RemoteComHandler.remoteComStates.DEV_LOGIN, AppSessions.state());

		AppSessions.enterPin(pin, "111111");
		AlertDialog error = AppSessions.nextDialog(host, pin);
		assertEquals(TestHost.app().getString(R.string.login_user_unknown), shadowOf(error).getMessage());

		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppSessions.enterPin(AppSessions.nextDialog(host, error), "123456");
		// Both the state and a non-zero token are awaited, for up to 20 s, because the panel
		// answers asynchronously. The stored user password is then the entered PIN as a number,
		// 123456.
		assertTrue(host.pumpUntil(() -> AppSessions.state() == RemoteComHandler.remoteComStates.USER_LOGIN
				&& RemoteComDataBase.TOKEN != 0, 20000));
		assertEquals(123456, (int) AppSecGlobals.user_pwd);
	}
}
