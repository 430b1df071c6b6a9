/*
 * Runs one session through three intercom cases in order: an outgoing call to the first "I" item
 * of the Home grid, an incoming call pushed by the panel and answered, and an APP_CALL packet sent
 * for an address the panel lacks. The incoming step reuses the signaling handler the outgoing call
 * created, so the steps depend on running in this order. After each action the host is pumped
 * until the pane's visibility or the engine state changes, and the stack's call-backs are invoked
 * directly on the handler.
 */
package com.selsalin.ui.gui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.RemoteComHandler;
import com.quanenix.sec.remotecom.packets.RemoteComRTParams;
import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.ui.component.GridViewHomeAdapter;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.vedo.AppSessions;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The intercom between apps: a call to another app goes through the panel's APP_CALL answer and
 * its pane ends with the end button; a call from another app is announced by the panel, answered
 * in its pane and closed when the peer releases it. The native stack's call-backs are played here.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoIntercomCallTest
{
	/**
	 * One host per test instance; tearDown stops the panel it started.
	 */
	private final TestHost host = new TestHost();

	@After
	public void tearDown()
	{
		host.stop();
	}

	@Test
	public void callsToAndFromAnotherAppOpenTheIntercomPane() throws Exception
	{
		AppSecUIMain main = AppSessions.userOnMainScreen(host, "123456");
		assertNotNull(main);
		TabHomeActivity tab = (TabHomeActivity) main.getHomeFragment().tabActivity[0];
		GridView grid = (GridView) tab.findViewById(R.id.gridView1);
		assertTrue(host.pumpUntil(() -> grid.getAdapter().getCount() > 2, 10000));
		// The loop has no bound, so the grid must hold an item whose VIP type is "I"; app ends as
		// that item's index.
		int app = 0;
		while (!((GridViewHomeAdapter) grid.getAdapter()).getItemOnIndex(app).getVIPType().equals("I"))
			app++;
		// No handler exists before the first call, which lets the wait below detect the one the
		// call creates.
		assertNull(AppSecEngine.getInstance().getSignalingHandler());

		// "Vedo cucina": the panel says it is there, and the call is placed
		grid.performItemClick(null, app, 0);
		((AlertDialog) TestHost.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The handler appears some steps after the confirmation, so the test waits for it instead
		// of reading it at once; the same instance is used for the incoming call later.
		assertTrue(host.pumpUntil(() -> AppSecEngine.getInstance().getSignalingHandler() != null, 5000));
		SelsalinSignaling signaling = AppSecEngine.getInstance().getSignalingHandler();
		// The test requires this OUTALERTING call-back from the peer before the pane can open.
		signaling.callbackSelsalinCallCmd(SelsalinSignaling.SIGNALING_SELSALIN_CMD_OUTALERTING, 'I', 0, "127.0.0.3", 0, 0);
		assertTrue(host.pumpUntil(() -> tab.isVideoGrabVisible(), 5000));
		assertEquals("Vedo cucina", ((TextView) tab.findViewById(R.id.tbVideoStatus)).getText().toString());
		// For an outgoing call the end button is shown, and clicking it closes the pane.
		assertEquals(View.VISIBLE, HomeFragment.phoneEndButton.getVisibility());
		HomeFragment.phoneEndButton.performClick();
		assertTrue(host.pumpUntil(() -> !tab.isVideoGrabVisible(), 5000));

		// "Vedo cucina" calls: the panel announces it, the user takes the call and answers
		assertEquals(1, host.panel.pushAppCall(0));
		// Both the count and a non-null value are checked, so the cast below never reads a null
		// dialog.
		assertTrue(host.pumpUntil(() -> RemoteComDataBase.NOTIF.size() == 1 && RemoteComDataBase.NOTIF.values().iterator().next() != null, 10000));
		AlertDialog announced = (AlertDialog) RemoteComDataBase.NOTIF.values().iterator().next();
		assertEquals("Rispondi", announced.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		announced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.pumpUntil(() -> tab.isVideoGrabVisible(), 5000));
		// START arrives only after the user has answered; the phone button is then expected to be
		// visible.
		signaling.callbackSelsalinCallCmd(SelsalinSignaling.SIGNALING_SELSALIN_CMD_START, 'I', 0, "127.0.0.3", '0', 0);
		assertEquals(View.VISIBLE, HomeFragment.phoneButton.getVisibility());
		HomeFragment.phoneButton.performClick();
		// Clicking the phone button hides it, and the call is then recorded as INCOMING.
		assertEquals(View.GONE, HomeFragment.phoneButton.getVisibility());
		assertEquals(SelsalinSignaling.selsalinDirectionType.INCOMING, signaling.getCallType());

		// the other app hangs up
		signaling.callbackSelsalinCallCmd(SelsalinSignaling.SIGNALING_SELSALIN_CMD_RELEASE, 'I', 0, "127.0.0.3", '0', 0);
		// The peer's RELEASE alone closes the pane; no local button is pressed.
		assertTrue(host.pumpUntil(() -> !tab.isVideoGrabVisible(), 5000));

		// a call, as the grid places it, to an app the panel has no address for: "no app", and
		// the link stays up
		AppSecEngine.getInstance().getRemoteComHandler().sendPacket(new RemoteComRTParams(RemoteComDataBase.TOKEN, RemoteComRTParams.APP_CALL,
				(byte) 4, new byte[] { '6', UiUnitSettings.getUnitDeviceId(), '6', 2 }));
		// The toast with app_not_available is the visible outcome; the next assertion checks that
		// the link stayed at USER_LOGIN.
		assertTrue(host.pumpUntil(() -> main.getString(R.string.app_not_available).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(RemoteComHandler.remoteComStates.USER_LOGIN, AppSecEngine.getInstance().getRemoteComHandler().getRemoteComState());
	}
}
