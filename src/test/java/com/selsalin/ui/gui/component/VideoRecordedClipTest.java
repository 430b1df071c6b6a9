/*
 * Reaches an alarm's recorded clip by pushing an alarm from the panel, answering its notification
 * and pressing the alarm video button. It then waits for the video view's renderer and an alarm
 * .3gp entry in media_added. Next it waits for the session handler to go away on its own. Last, it
 * hands the engine a notification for a clip the camera unit does not keep, which must end in a
 * not-found toast.
 */
package com.selsalin.ui.gui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.packets.RemoteComNotification;
import com.quanenix.sec.support.AppSecGlobals;
import com.selsalin.avapi.support.DemoRenderer;
import com.selsalin.vedo.AppSessions;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * J18: from an alarm's snapshots the user asks its recorded clip, which plays in the video view;
 * a clip that is not there is reported as not found.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRecordedClipTest
{
	private final TestHost host = new TestHost();

	@After
	public void tearDown()
	{
		host.stop();
	}

	@Test
	public void clipOfAnAlarmPlaysInTheVideoViewAndAMissingOneIsReported() throws Exception
	{
		AppSecUIMain main = AppSessions.userOnMainScreen(host, "123456");
		assertNotNull(main);
		// pushAlarm(0) must yield a single notification; its positive button opens the home video
		// grab.
		host.panel.pushAlarm(0);
		assertTrue(host.pumpUntil(() -> RemoteComDataBase.NOTIF.size() == 1 && RemoteComDataBase.NOTIF.values().iterator().next() != null, 10000));
		((AlertDialog) RemoteComDataBase.NOTIF.values().iterator().next()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// This wait gets 20 s, twice the others, for the grab to open after the alarm is answered.
		assertTrue(host.pumpUntil(() -> main.getHomeFragment().isVideoGrabVisible(), 20000));

		assertEquals(View.VISIBLE, HomeFragment.videoAlarmButton.getVisibility());
		HomeFragment.videoAlarmButton.performClick();

		// the camera unit starts the clip: the video view takes the stream, recorded as an alarm
		View home = main.getHomeFragment().tabActivity[0].getWindow().getDecorView();
		assertTrue(host.pumpUntil(() -> home.findViewById(R.id.glsurfaceview) != null
				&& AppSecGlobals.media_added.size() > 2, 10000));
		// renderer is a private field of the GL view, so it is read by reflection to check its
		// udpVideo value.
		DemoRenderer renderer = ReflectionHelpers.getField(home.findViewById(R.id.glsurfaceview), "renderer");
		assertEquals(24204, renderer.udpVideo);
		assertTrue(AppSecGlobals.media_added.lastElement().matches(".*/vedo/Casa/alarm/.*\\.3gp"));

		// and stops it after the clip: the session ends
		assertTrue(host.pumpUntil(() -> AppSecEngine.getInstance().getPalIpComHandler() == null, 10000));

		// a clip the camera unit does not keep (another time)
		RemoteComNotification other = new RemoteComNotification();
		// A hand-built payload run through the app's own parser; decodePayload must accept it
		// before it reaches startVideoProcessing.
		other.setPayload(new byte[] { 0, 1, 0, 0, 0, 0x58, 2, 34, 1, 1, 90, 7, 0, 1, 1, 2, 3, 4, 0 });
		assertTrue(other.decodePayload());
		// Called on the engine directly, without going through a notification dialog.
		AppSecEngine.getInstance().startVideoProcessing(other);
		assertTrue(host.pumpUntil(() -> "Video non trovato".equals(ShadowToast.getTextOfLatestToast()), 10000));
	}
}
