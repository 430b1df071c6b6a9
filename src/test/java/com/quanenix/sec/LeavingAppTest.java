package com.quanenix.sec;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quanenix.sec.remotecom.RemoteComHandler;
import com.selsalin.vedo.AppSessions;
import com.selsalin.vedo.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * J28: with none of the app's screens visible for 2 s the user is logged out and the main screen
 * closed (the inactivity message: InactivityLogoutTest).
 */
@RunWith(RobolectricTestRunner.class)
public class LeavingAppTest
{
	private final TestHost host = new TestHost();

	@After
	public void tearDown()
	{
		host.stop();
	}

	private ActivityController<? extends Activity> controllerOf(Activity a)
	{
		for (ActivityController<? extends Activity> c : host.activities)
			if (c.get() == a)
				return c;
		return null;
	}

	private static RemoteComHandler.remoteComStates state()
	{
		return AppSecEngine.getInstance().getRemoteComHandler().getRemoteComState();
	}

	@Test
	public void leavingTheAppLogsTheUserOutAndClosesTheMainScreen() throws Exception
	{
		final AppSecUIMain main = AppSessions.userOnMainScreen(host);
		assertNotNull(main);

		// another app comes to the front
		controllerOf(main).pause().stop();
		assertTrue(host.pumpUntil(() -> main.isFinishing(), 5000));
		assertTrue(host.pumpUntil(() -> state() == RemoteComHandler.remoteComStates.DEV_LOGIN, 5000));
	}
}
