package com.quanenix.sec.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.Splashscreen;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.packets.RemoteComNotification;
import com.selsalin.vedo.AppSessions;
import com.selsalin.vedo.TestHost;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J15: an alarm from the panel while no screen is up is acknowledged, stored and posted as a
 * system notification; tapping it opens the app, which shows it as a dialog once the user is in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationAlarmTest
{
	/**
	 * One host per test; tearDown stops it even when an assertion has failed.
	 */
	private final TestHost host = new TestHost();

	@After
	public void tearDown()
	{
		host.stop();
	}

	@Test
	public void alarmInTheBackgroundIsPostedAndShownWhenTheAppIsOpenedAtIt() throws Exception
	{
		AppSessions.unitSaved(host);
		assertTrue(AppSessions.inBackground(host));

		assertEquals(1, host.panel.pushAlarm(0));
		// The acknowledgement comes asynchronously, so the host is pumped for up to 10 s until the
		// panel has counted one.
		assertTrue(host.pumpUntil(() -> host.panel.getAlarmAcks() == 1, 10000));
		assertEquals(1, RemoteComDataBase.NOTIF.size());
		// NOTIF holds exactly one entry, so its first key is the alarm just pushed; its
		// notification id links the map entry to the system notification.
		RemoteComNotification alarm = RemoteComDataBase.NOTIF.keySet().iterator().next();
		NotificationManager nm = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification posted = shadowOf(nm).getNotification(alarm.getNotificationId());
		assertNotNull(posted);
		assertEquals("Centrale Casa", shadowOf(posted).getContentTitle());

		// the user taps it: the app comes to the front at the splash, then the main screen asks the PIN
		shadowOf((ActivityManager) TestHost.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		// The running-task list was emptied just above, so the app has no task to resume when the
		// saved intent is replayed.
		Intent open = shadowOf(posted.contentIntent).getSavedIntent();
		assertTrue(host.start(open) instanceof Splashscreen);
		// The splash screen hands over to the main screen by itself; up to 30 s is allowed.
		assertNotNull(host.waitFor(AppSecUIMain.class, 30000));
		assertTrue(AppSessions.userLogin(host, "123456"));

		// The same key object taken earlier is looked up; its value is still null here and must be
		// filled by the dialog after login.
		assertTrue(host.pumpUntil(() -> RemoteComDataBase.NOTIF.get(alarm) != null, 20000));
		// The map's value is the dialog itself, so it can be cast and its title and message
		// checked.
		AlertDialog shown = (AlertDialog) RemoteComDataBase.NOTIF.get(alarm);
		assertTrue(shown.isShowing());
		assertEquals("Centrale Casa", shadowOf(shown).getTitle());
		assertEquals("Allarme Ingresso", shadowOf(shown).getMessage());
	}
}
