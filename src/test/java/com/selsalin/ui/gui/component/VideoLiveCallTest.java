/*
 * Calls the first camera of the Home grid and opens its video pane through a CONNECT call-back,
 * then drives the pane's snapshot, record and swipe controls and closes it with RELEASE. A
 * Robolectric shadow replaces SelsalinSignaling's native RTSP query, so every check of that state
 * sees it as stable. The peer sub-address and the entries added to AppSecGlobals.media_added are
 * what each control is judged by.
 */
package com.selsalin.ui.gui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.support.AppSecGlobals;
import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.vedo.AppSessions;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * J19: a camera of the Home grid is called through the signaling; its video pane takes a
 * snapshot, records, moves to the next and previous camera by swipe, and closes when the peer
 * releases the call. The native signaling stack's call-backs and RTSP state are played by the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoLiveCallTest.NativeRtspState.class)
public class VideoLiveCallTest
{
	/** The native stack's RTSP state: no RTSP loop is switching here, so it is stable. */
	@Implements(SelsalinSignaling.class)
	public static class NativeRtspState
	{
		/**
		 * The native method cannot run under Robolectric; always returning 1 means every RTSP
		 * check sees the stable state.
		 */
		@Implementation
		protected int nativeIsRtspInStableState()
		{
			return 1;
		}
	}

	private final TestHost host = new TestHost();

	@After
	public void tearDown()
	{
		host.stop();
	}

	/**
	 * Sends one DOWN at fromX and one UP at toX 100 ms later on the same y, with no MOVE in
	 * between; the sign of toX minus fromX picks the direction, e.g. 400 to 50 is right to left.
	 */
	private static void swipe(View v, float fromX, float toX)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void cameraCallOpensTheVideoPaneWhoseButtonsAndSwipesWorkUntilTheRelease() throws Exception
	{
		AppSecUIMain main = AppSessions.userOnMainScreen(host, "123456");
		assertNotNull(main);
		TabHomeActivity tab = (TabHomeActivity) main.getHomeFragment().tabActivity[0];
		GridView grid = (GridView) tab.findViewById(R.id.gridView1);
		assertTrue(host.pumpUntil(() -> grid.getAdapter().getCount() > 2, 10000));

		// the first camera, "Ingresso": confirm the call
		grid.performItemClick(null, 0, 0);
		((AlertDialog) TestHost.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A fixed pump rather than a wait: the handler and the peer sub-address must be set within
		// about 100 ms for the asserts that follow.
		host.pump(100);
		SelsalinSignaling signaling = AppSecEngine.getInstance().getSignalingHandler();
		assertNotNull(signaling);
		// The first grid item has peer sub-address "1"; the swipes below move it to "2" and back.
		assertEquals("1", AppSecEngine.getInstance().getPeerVipSubAddress());

		// the camera unit answers: the video pane opens
		signaling.callbackSelsalinCallCmd(SelsalinSignaling.SIGNALING_SELSALIN_CMD_CONNECT, 'C', 0, "10000100", '1', 0);
		assertTrue(host.pumpUntil(() -> tab.isVideoGrabVisible(), 5000));
		View pane = tab.findViewById(R.id.media_container);
		assertNotNull(tab.findViewById(R.id.glsurfaceview));

		// The existing count is saved, so the test can check that exactly two entries are added: a
		// snapshot and a recording.
		int media = AppSecGlobals.media_added.size();
		View snapshot = tab.findViewById(R.id.export);
		long t = SystemClock.uptimeMillis();
		// The snapshot control is driven with raw DOWN and UP events at the same time, not with
		// performClick.
		snapshot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		snapshot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		// Paths lie under the unit name Casa, which TestHost.pointUnitAt sets, and end with the
		// camera name.
		assertTrue(AppSecGlobals.media_added.lastElement().matches(".*/vedo/Casa/snap/.*_Ingresso\\.jpg"));
		tab.findViewById(R.id.record).performClick();
		assertTrue(AppSecGlobals.media_added.lastElement().matches(".*/vedo/Casa/video/.*_Ingresso\\.3gp"));
		assertEquals(media + 2, AppSecGlobals.media_added.size());

		// right to left: the next camera, "Retro"; left to right: back
		swipe(pane, 400, 50);
		// A swipe from x=400 to x=50 moves to sub-address "2"; the reverse swipe returns to "1".
		assertEquals("2", AppSecEngine.getInstance().getPeerVipSubAddress());
		swipe(pane, 50, 400);
		assertEquals("1", AppSecEngine.getInstance().getPeerVipSubAddress());

		// the camera unit releases the call: the pane closes
		signaling.callbackSelsalinCallCmd(SelsalinSignaling.SIGNALING_SELSALIN_CMD_RELEASE, 'C', 0, "10000100", '1', 0);
		// After RELEASE the pane hides and the grid is visible again.
		assertTrue(host.pumpUntil(() -> !tab.isVideoGrabVisible(), 5000));
		assertEquals(View.VISIBLE, grid.getVisibility());
	}
}
