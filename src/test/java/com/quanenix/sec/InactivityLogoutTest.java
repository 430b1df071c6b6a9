/*
 * Checks that a logout timeout changed in the settings screen ends the user's session. The user
 * logs in, the timeout is set to 60 s through the preference, and back returns to the main screen.
 * Then looper time is moved 55 s, still logged in, and 10 s more, past the limit, when the
 * countdown-failed message shows and the state falls back to DEV_LOGIN.
 */
package com.quanenix.sec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.EditTextPreference;

import com.quanenix.sec.remotecom.RemoteComHandler;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.vedo.AppSessions;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J28 and J20: on the main screen, the user's login ends once the logout timeout set in the
 * settings passes without a touch, and the inactivity message says so.
 */
@RunWith(RobolectricTestRunner.class)
public class InactivityLogoutTest
{
	private final TestHost host = new TestHost();

	@After
	public void tearDown()
	{
		host.stop();
	}

	// The main looper's clock moves on by seconds, 5 at a time, while the panel answers
	private void advance(int seconds)
	{
		// Steps of at most 5 s with a 150 ms pump after each, so keepalives are answered and the
		// connection stays up. For example, advance(7) moves 5 s and then 2 s.
		for (int s = 0; s < seconds; s += 5)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Math.min(5, seconds - s)));
			host.pump(150);
		}
	}

	@Test
	public void theLogoutTimeoutEndsTheUserLogin() throws Exception
	{
		AppSecUIMain main = AppSessions.userOnMainScreen(host, "123456");
		main.onOptionsItemSelected(new RoboMenuItem(AppSecUIMain.MENU_SETTINGS));
		UiSettings settings = host.waitFor(UiSettings.class, 5000);
		((EditTextPreference) settings.findPreference(UiSettings.logoutSetting)).setText("60");

		// back: the settings finish and bring the main screen to the front again
		settings.onBackPressed();
		// peek leaves the intent queued, so follow() below still starts the main screen.
		assertEquals(AppSecUIMain.class.getName(), shadowOf(TestHost.app()).peekNextStartedActivity().getComponent().getClassName());
		host.follow();

		// 55 s is under the 60 s limit; after 10 more, 65 s have passed without a touch.
		advance(55);
		assertEquals(RemoteComHandler.remoteComStates.USER_LOGIN, AppSessions.state());
		advance(10);
		assertEquals(TestHost.app().getString(R.string.countdown_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(RemoteComHandler.remoteComStates.DEV_LOGIN, AppSessions.state());
	}
}
