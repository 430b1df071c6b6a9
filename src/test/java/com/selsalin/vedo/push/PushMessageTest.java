package com.selsalin.vedo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.firebase.messaging.RemoteMessage;
import com.quanenix.sec.Splashscreen;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.packets.RemoteComNotification;
import com.quanenix.sec.support.AppSecNotificationCenter;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.vedo.AppSessions;
import com.selsalin.vedo.TestHost;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J16: push messages decoded into alarm notifications, queued, shown or dropped. */
// the cold app test runs first, before any engine exists in this JVM
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest
{
	private final TestHost host = new TestHost();

	@Before
	public void setUp() throws Exception
	{
		// the unit the panel's profile id names
		AppSessions.unitSaved(host);
	}

	@After
	public void tearDown()
	{
		host.stop();
	}

	/** A push as the panel's server sends it: profile id in hex, the notification head and its text. */
	static RemoteMessage push(String profileId, int palipAgent, String text)
	{
		// The last head byte is the text's length in windows-1252 bytes: 25 for "Allarme Ingresso
		// è aperto", where UTF-8 would give 26. The (byte) cast keeps only the low eight bits of
		// longer lengths.
		byte[] txt = text.getBytes(Charset.forName("windows-1252"));
		// palipAgent goes into byte 7; the other bytes are the same for every push.
		byte[] head = { 0, 1, 0, 0, 0, (byte) 0x58, 2, (byte) palipAgent, 1, 1, 90, 7, 0, 1, 0x10, 0x20, 0x30, 0x40, (byte) txt.length };
		Map<String, String> data = new HashMap<String, String>();
		data.put("profile-id", profileId);
		data.put("data", Base64.encodeToString(head, Base64.DEFAULT));
		data.put("event", text);
		// The text goes in the event field and the base64 head in data, with no notification part.
		return new RemoteMessage("server", data, null);
	}

	private static AppSecFcmListenerService service()
	{
		// Built and created through Robolectric so onCreate runs; each call makes a new service
		// instance.
		return Robolectric.buildService(AppSecFcmListenerService.class).create().get();
	}

	private static NotificationManager notifications()
	{
		return (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void pushWhileConnectedInTheBackgroundQueuesTheAlarmAndOpensTheApp() throws Exception
	{
		assertTrue(AppSessions.inBackground(host));

		service().onMessageReceived(push("1234", 34, "Allarme Ingresso"));

		RemoteComNotification n;
		// Size and first key are read under NOTIF's monitor, so both see the same state.
		synchronized (RemoteComDataBase.NOTIF)
		{
			assertEquals(1, RemoteComDataBase.NOTIF.size());
			n = RemoteComDataBase.NOTIF.keySet().iterator().next();
		}
		assertEquals("Allarme Ingresso", n.getMsg());
		// isCurrentServer is true because profile id 1234 is the unit saved in setUp.
		assertTrue(n.isCurrentServer());
		// The push also starts Splashscreen, carrying the notification's id.
		Intent open = shadowOf(TestHost.app()).getNextStartedActivity();
		assertEquals(Splashscreen.class.getName(), open.getComponent().getClassName());
		assertEquals(n.getNotificationId(), open.getIntExtra(AppSecNotificationCenter.NOTIFICATION_ID, 0));
	}

	@Test
	public void coldAppPushIsSavedPostedAndRemovedWhenDismissedUnlessUnknownOrHidden() throws Exception
	{
		// unknown unit and intercom calls: nothing saved or posted
		service().onMessageReceived(push("9999", 34, "Altro"));
		service().onMessageReceived(push("1234", 54, "Chiamata"));
		assertEquals(1, RemoteComDataBase.NOTIF_SAVED.size());
		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
		// Cleared so the counts below reflect only the following pushes.
		RemoteComDataBase.NOTIF_SAVED.clear();

		service().onMessageReceived(push("1234", 34, "Allarme Ingresso \u00e8 aperto"));
		assertEquals(1, RemoteComDataBase.NOTIF_SAVED.size());
		RemoteComNotification n = RemoteComDataBase.NOTIF_SAVED.values().iterator().next();
		// Posted under the notification's own id, with the push text, è included, as its content.
		Notification shown = shadowOf(notifications()).getNotification(n.getNotificationId());
		assertNotNull(shown);
		assertEquals("Allarme Ingresso \u00e8 aperto", shadowOf(shown).getContentText());
		// The content intent opens Splashscreen with the same id, as the direct start does in the
		// background case.
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(Splashscreen.class.getName(), open.getComponent().getClassName());
		assertEquals(n.getNotificationId(), open.getIntExtra(AppSecNotificationCenter.NOTIFICATION_ID, 0));

		// swiped away: the delete broadcast reaches AppSecNotificationDelete
		shown.deleteIntent.send();
		// Gives the delete broadcast 100 ms of pumping to be delivered before the count is read.
		host.pump(100);
		assertEquals(0, RemoteComDataBase.NOTIF_SAVED.size());

		// a unit whose notifications are turned off
		PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putBoolean(UiUnitSettings.showNotifs, false).commit();
		UiUnitSettings.saveCurrentUnitSettings();
		service().onMessageReceived(push("1234", 34, "Allarme Ingresso"));
		// NOTIF_SAVED was empty after the delete, so zero shows this push was not saved.
		assertEquals(0, RemoteComDataBase.NOTIF_SAVED.size());
	}
}
