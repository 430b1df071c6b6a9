/*
 * Runs the phone's options menu on the main screen: Settings and Info each start their activity,
 * and Reload clears and rereads the panel's data. Then it checks that the first back only shows a
 * toast and the second one finishes the screen.
 */
package com.quanenix.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selsalin.ui.gui.UiSettings;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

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
public class MenusAndBackTest extends MainMenus
{
	@Test
	public void phoneMenuAndDoubleBack() throws Exception
	{
		AppSecUIMain main = start();

		main.onOptionsItemSelected(new RoboMenuItem(AppSecUIMain.MENU_SETTINGS));
		// started() takes each intent off the queue, so the Info check below sees the Info start
		// and not the Settings one.
		assertEquals(UiSettings.class.getName(), started());
		main.onOptionsItemSelected(new RoboMenuItem(AppSecUIMain.MENU_INFO));
		assertEquals(AppInfo.class.getName(), started());
		main.onOptionsItemSelected(new RoboMenuItem(AppSecUIMain.MENU_RELOAD));
		assertReloads();

		// The first back must not finish; it only shows the "press again" toast.
		main.onBackPressed();
		assertEquals(TestHost.app().getString(R.string.back_again), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
