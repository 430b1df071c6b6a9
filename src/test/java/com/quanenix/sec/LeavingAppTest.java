/*
 * Simulates another app coming to the front by pausing and stopping the main screen. It then waits
 * for the screen to finish and the session to drop back to DEV_LOGIN. The 5 s waits cover the 2 s
 * the app allows with none of its screens visible.
 */
package com.quanenix.sec;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quanenix.sec.remotecom.RemoteComHandler;
import com.selsalin.vedo.AppSessions;
import com.selsalin.vedo.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

	@Test
	public void leavingTheAppLogsTheUserOutAndClosesTheMainScreen() throws Exception
	{
		final AppSecUIMain main = AppSessions.userOnMainScreen(host, "123456");
		assertNotNull(main);

		// another app comes to the front
		host.controllerOf(main).pause().stop();
		assertTrue(host.pumpUntil(() -> main.isFinishing(), 5000));
		assertTrue(host.pumpUntil(() -> AppSessions.state() == RemoteComHandler.remoteComStates.DEV_LOGIN, 5000));
	}
}
