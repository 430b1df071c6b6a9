/*
 * Walks the app through network changes while it is linked to a locally started panel. The steps
 * are: starting while Wi-Fi is still connecting, losing the network with the screen off, regaining
 * it, dropping back to connecting, and regaining it after the user quit. Each step sets the shadow
 * connectivity state and then sends CONNECTIVITY_ACTION so the app sees the change. The status
 * notification's icon is read after each step as the LED colour, and host.pump runs the app's
 * queued work before each check.
 */
package com.quanenix.sec.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.remotecom.RemoteComHandler;
import com.selsalin.vedo.AppSessions;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * J26: losing the network turns the LED red, drops the link and, with the screen off, sounds;
 * regaining it connects again. A network still connecting counts as lost.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityChangeTest
{
	private final TestHost host = new TestHost();

	@After
	public void tearDown()
	{
		host.stop();
	}

	static int led()
	{
		NotificationManager nm = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// If the status notification is missing this throws, so every call also checks that the
		// notification is shown.
		return shadowOf(nm).getNotification(StatusNotification.NOTIFICATION_ID).getSmallIcon().getResId();
	}

	// Wi-Fi on, but not connected yet
	private static void connecting()
	{
		// An active Wi-Fi network in the CONNECTING state, which the app must treat as no network.
		shadowOf((ConnectivityManager) TestHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
	}

	@Test
	public void losingAndRegainingTheNetwork() throws Exception
	{
		host.startPanel().pointUnitAtPanel().wifi(true);
		// started while the network is still connecting, the app makes no link until it connects
		connecting();
		host.launch();
		host.pump(1000);
		// A null state means no link was attempted.
		assertNull(AppSessions.state());
		assertEquals(R.drawable.selsalin_led_red, led());
		host.wifi(true);
		TestHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertNotNull(host.waitFor(AppSecUIMain.class, 30000));
		// Kept so the test can check that regaining the network makes a new handler rather than
		// reusing this one.
		final RemoteComHandler first = AppSecEngine.getInstance().getRemoteComHandler();

		// with the screen off, the loss is also announced by a sound
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Registers the default notification sound with a 1000 ms duration and no preparation
		// delay, so a player made for it can prepare and start. The create listener collects every
		// player made.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestHost.app(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		TestHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		host.wifi(false);
		TestHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		// Exactly one player must exist and have started within 2 s of the loss.
		assertTrue(host.pumpUntil(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED, 2000));
		assertEquals(R.drawable.selsalin_led_red, led());

		host.wifi(true);
		TestHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(host.pumpUntil(() -> {
			RemoteComHandler h = AppSecEngine.getInstance().getRemoteComHandler();
			// Passes only for a new, non-null handler that has reached device login.
			return h != first && h != null && h.getRemoteComState() == RemoteComHandler.remoteComStates.DEV_LOGIN;
		}, 20000));
		// A short pump lets the notification update before the LED is read.
		host.pump(200);
		assertEquals(R.drawable.selsalin_led_green, led());

		// the network drops back to connecting: it counts as lost until it connects
		connecting();
		TestHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.pump(200);
		assertEquals(R.drawable.selsalin_led_red, led());

		// once the user has quit, the network coming back while the service still runs starts
		// nothing
		AppSecEngine.getInstance().writeExitOrBackgroundPreference(true);
		host.wifi(true);
		TestHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.pump(200);
		assertEquals(StatusNotification.Selsalin_status.RED_STATE, StatusNotification._prev_status);
	}
}
