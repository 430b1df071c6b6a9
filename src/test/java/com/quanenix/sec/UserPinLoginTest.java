package com.quanenix.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.RemoteComHandler;
import com.quanenix.sec.support.AppSecGlobals;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

import java.util.concurrent.Callable;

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

	// The next dialog other than the login progress
	private AlertDialog nextDialog(final Dialog previous) throws Exception
	{
		assertTrue(host.pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				Dialog d = TestHost.dialog();
				return d != null && d != previous && !(d instanceof ProgressDialog);
			}
		}, 20000));
		return (AlertDialog) TestHost.dialog();
	}

	private void enterPin(AlertDialog pinDialog, String pin)
	{
		((EditText) shadowOf(pinDialog).getView()).setText(pin);
		pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void wrongPinShowsTheLoginErrorAndTheRightPinLogsTheUserIn() throws Exception
	{
		host.startPanel().pointUnitAtPanel().wifi(true);
		host.launch();
		assertNotNull(host.waitFor(AppSecUIMain.class, 30000));

		AlertDialog pin = nextDialog(null);
		assertEquals(RemoteComHandler.remoteComStates.DEV_LOGIN, AppSecEngine.getInstance().getRemoteComHandler().getRemoteComState());

		enterPin(pin, "111111");
		AlertDialog error = nextDialog(pin);
		assertEquals(TestHost.app().getString(R.string.login_user_unknown), shadowOf(error).getMessage());

		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		enterPin(nextDialog(error), "123456");

		final RemoteComHandler handler = AppSecEngine.getInstance().getRemoteComHandler();
		assertTrue(host.pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return handler.getRemoteComState() == RemoteComHandler.remoteComStates.USER_LOGIN;
			}
		}, 20000));
		assertNotEquals(0, RemoteComDataBase.TOKEN);
		assertEquals(123456, (int) AppSecGlobals.user_pwd);
	}
}
