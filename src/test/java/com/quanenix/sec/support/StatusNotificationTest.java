/*
 * Checks which LED drawable each Selsalin_status produces. The service is created first, with a
 * server address saved and Wi-Fi up. show pushes one status through
 * StatusNotification.changeStatusNotification and reads the LED resource back via
 * ConnectivityChangeTest.led. The network state, switched mid-test, decides how RED_STATE and
 * YELLOW_STATE are rendered.
 */
package com.quanenix.sec.support;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.quanenix.sec.AppSecService;
import com.quanenix.sec.support.StatusNotification.Selsalin_status;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The LED's colour for each connection state, and when "no network" is shown as red. */
@RunWith(RobolectricTestRunner.class)
public class StatusNotificationTest
{
	private final TestHost host = new TestHost();

	/**
	 * Returns the LED drawable id right after the change, so each assertion sees only the status
	 * just set.
	 */
	private static int show(Selsalin_status s)
	{
		StatusNotification.changeStatusNotification(s);
		return ConnectivityChangeTest.led();
	}

	@Test
	public void ledColourFollowsTheState()
	{
		PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putString(UiUnitSettings.serverIp, "127.0.0.1").commit();
		host.wifi(true);
		// The service is created only after the address and network are in place.
		Robolectric.buildService(AppSecService.class).create();

		assertEquals(R.drawable.selsalin_led_green, show(Selsalin_status.USER_GREEN_STATE));
		assertEquals(R.drawable.selsalin_led_yellow, show(Selsalin_status.YELLOW_STATE));
		assertEquals(R.drawable.selsalin_led_green, show(Selsalin_status.GREEN_STATE));
		assertEquals(R.drawable.selsalin_led_yellow, show(Selsalin_status.ORANGE_STATE));
		// "no network" while a network is up is only "not logged"
		assertEquals(R.drawable.selsalin_led_yellow, show(Selsalin_status.RED_STATE));

		// With Wi-Fi off, the same RED_STATE now shows red instead of yellow.
		host.wifi(false);
		assertEquals(R.drawable.selsalin_led_red, show(Selsalin_status.RED_STATE));
		// not logged, without a network, stays red
		show(Selsalin_status.YELLOW_STATE);
		// _prev_status shows what was kept: YELLOW_STATE without a network leaves it at RED_STATE.
		assertEquals(Selsalin_status.RED_STATE, StatusNotification._prev_status);
	}
}
