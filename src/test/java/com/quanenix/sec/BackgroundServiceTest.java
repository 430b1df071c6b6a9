/*
 * Checks the long-running service while a user stays logged in. After login the status
 * notification's icon is the green LED. An alarm pushed by the panel starts the notification sound
 * and sets the area's alarm bit, and closing the alarm dialog ends the sound. Over eight keepalive
 * ticks the app's address changes twice, and ten minutes of looper time bring a new device login.
 * Time is moved with the main looper's clock, and host.pump lets the panel's answers be handled
 * between steps.
 */
package com.quanenix.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.packets.RemoteComRTParams;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.StatusNotification;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.vedo.AppSessions;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * J25: the service's LED follows the login, its keepalive keeps the area status and the app
 * addresses current, an alarm rings until its dialog is closed, and the device logs in again every
 * 10 minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest
{
	/**
	 * One host per test instance; tearDown stops it so the panel and the service do not outlive
	 * the test.
	 */
	private final TestHost host = new TestHost();
	/**
	 * Filled by the create listener set in the test, one shadow per MediaPlayer the app creates. A
	 * size of 1 means exactly one sound has been started.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@After
	public void tearDown()
	{
		host.stop();
	}

	/**
	 * Reads the resource id of the small icon on the status notification. It throws if that
	 * notification has not been posted.
	 */
	private static int led()
	{
		NotificationManager nm = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(StatusNotification.NOTIFICATION_ID).getSmallIcon().getResId();
	}

	/**
	 * Counts the network-tag log lines that contain text. ShadowLog keeps every line of the test,
	 * so the count only grows.
	 */
	private static int logs(String text)
	{
		int n = 0;
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(AppSecGlobals.TAG_NETWORK))
			n += l.msg.contains(text) ? 1 : 0;
		return n;
	}

	// Keepalive ticks, out of these, in which the app and the panel exchanged their addresses
	private int addressExchanges(int ticks)
	{
		int n = 0;
		for (int t = 0; t < ticks; t++)
		{
			// Keeps a reference, not a copy. A tick counts only when APP_IP[0] holds a new array
			// object afterwards, even if the bytes are the same.
			byte[] before = RemoteComDataBase.APP_IP[0];
			// One tick moves the looper clock 5 s, then pumps 300 ms so the exchange with the
			// panel finishes before the next comparison.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			host.pump(300);
			n += RemoteComDataBase.APP_IP[0] != before ? 1 : 0;
		}
		return n;
	}

	@Test
	public void ledKeepaliveAlarmSoundAndPeriodicDeviceLogin() throws Exception
	{
		// Gives the default notification ringtone a 1000 ms length and no preparation delay, so
		// ShadowMediaPlayer can prepare and start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestHost.app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Set before the alarm, so the player the alarm creates is caught.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// the user stays logged in for two minutes without a touch
		PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putString(UiSettings.logoutSetting, "120").commit();
		assertNotNull(AppSessions.userOnMainScreen(host, "123456"));
		assertEquals(R.drawable.selsalin_led_green, led());

		// An alarm rings and its area goes in alarm at the next keepalive
		host.panel.pushAlarm(0);
		// Waits for both the started sound and the area's alarm bit, since they come from
		// different paths: the push and the next keepalive.
		assertTrue(host.pumpUntil(() -> players.size() == 1 && (RemoteComDataBase.STATO_AREE[0] & RemoteComRTParams.AREA_ALLARME) != 0, 10000));
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		((AlertDialog) TestHost.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.pump(200);
		// END, not STOPPED: closing the dialog releases the player.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

		// The addresses go with every fourth keepalive
		assertEquals(2, addressExchanges(8));

		// Ten minutes on, the device logs in again
		int answers = logs("DEV LOGIN ");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertTrue(host.pumpUntil(() -> logs("DEV LOGIN ") > answers, 5000));
	}
}
