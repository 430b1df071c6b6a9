/*
 * Checks the plain start: with the panel up and the unit pointed at it, the launcher opens
 * Splashscreen, the main screen follows within 30 s, the service is running and the device is
 * logged in.
 */
package com.quanenix.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quanenix.sec.remotecom.RemoteComHandler;
import com.selsalin.vedo.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the launcher starts the service, the device logs in to the panel and the main screen opens. */
@RunWith(RobolectricTestRunner.class)
public class StartAndConnectTest
{
	private final TestHost host = new TestHost();

	@After
	public void tearDown()
	{
		host.stop();
	}

	@Test
	public void launcherConnectsAndOpensTheMainScreen() throws Exception
	{
		// The panel listens before the unit is pointed at its port, and Wi-Fi is on before launch.
		host.startPanel().pointUnitAtPanel().wifi(true);
		// launch returns the first activity started, which must be the splash.
		assertTrue(host.launch() instanceof Splashscreen);
		assertNotNull(host.waitFor(AppSecUIMain.class, 30000));
		assertTrue(AppSecService.isServiceRunning());
		assertEquals(RemoteComHandler.remoteComStates.DEV_LOGIN, AppSecEngine.getInstance().getRemoteComHandler().getRemoteComState());
	}
}
