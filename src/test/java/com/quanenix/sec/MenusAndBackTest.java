package com.quanenix.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * J24: the main screen's options menu opens the settings and the info and reloads the panel's
 * data; a second back exits (the tablet's overlay: MenusOnTabletTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MenusAndBackTest
{
	private final TestHost host = new TestHost();

	@After
	public void tearDown()
	{
		host.stop();
	}

	private AppSecUIMain start() throws Exception
	{
		host.startPanel().pointUnitAtPanel().wifi(true);
		host.launch();
		AppSecUIMain main = host.waitFor(AppSecUIMain.class, 30000);
		assertTrue(host.pumpUntil(() -> !RemoteComDataBase.webdata.isEmpty(), 10000));
		return main;
	}

	private static String started()
	{
		return shadowOf(TestHost.app()).getNextStartedActivity().getComponent().getClassName();
	}

	// Reload: the cache goes, then the panel's data and web tabs are read again
	private void assertReloads() throws Exception
	{
		assertEquals(TestHost.app().getString(R.string.cache_cleared_msg), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(RemoteComDataBase.webdata.isEmpty());
		assertTrue(host.pumpUntil(() -> !RemoteComDataBase.webdata.isEmpty(), 10000));
	}

	@Test
	public void phoneMenuAndDoubleBack() throws Exception
	{
		AppSecUIMain main = start();

		main.onOptionsItemSelected(new RoboMenuItem(AppSecUIMain.MENU_SETTINGS));
		assertEquals(UiSettings.class.getName(), started());
		main.onOptionsItemSelected(new RoboMenuItem(AppSecUIMain.MENU_INFO));
		assertEquals(AppInfo.class.getName(), started());
		main.onOptionsItemSelected(new RoboMenuItem(AppSecUIMain.MENU_RELOAD));
		assertReloads();

		main.onBackPressed();
		assertEquals(TestHost.app().getString(R.string.back_again), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
