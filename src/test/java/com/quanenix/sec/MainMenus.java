/*
 * Base for the menu tests: each test gets its own host, stopped after the test. start() launches
 * against a ready panel and waits until the panel's web data is read, so menu actions act on
 * loaded data. started() names the next activity the app started, and assertReloads checks a full
 * reload.
 */
package com.quanenix.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

import org.junit.After;
import org.robolectric.shadows.ShadowToast;

/** J24, shared by the phone's and the tablet's menus (MenusAndBackTest, MenusOnTabletTest): the main screen with the panel's data read. */
abstract class MainMenus
{
	protected final TestHost host = new TestHost();

	@After
	public void tearDown()
	{
		host.stop();
	}

	protected AppSecUIMain start() throws Exception
	{
		host.startPanel().pointUnitAtPanel().wifi(true);
		host.launch();
		AppSecUIMain main = host.waitFor(AppSecUIMain.class, 30000);
		// The main screen can open before the web data arrives; waiting here keeps a later
		// emptiness check from passing by accident.
		assertTrue(host.pumpUntil(() -> !RemoteComDataBase.webdata.isEmpty(), 10000));
		return main;
	}

	protected static String started()
	{
		// Takes the intent off the queue, so each call returns the next start. It throws if
		// nothing was started.
		return shadowOf(TestHost.app()).getNextStartedActivity().getComponent().getClassName();
	}

	// Reload: the cache goes, then the panel's data and web tabs are read again
	protected void assertReloads() throws Exception
	{
		// The toast comes first; idle then runs the queued clear, after which the data must be
		// empty before it is read again within 10 s.
		assertEquals(TestHost.app().getString(R.string.cache_cleared_msg), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(RemoteComDataBase.webdata.isEmpty());
		assertTrue(host.pumpUntil(() -> !RemoteComDataBase.webdata.isEmpty(), 10000));
	}
}
