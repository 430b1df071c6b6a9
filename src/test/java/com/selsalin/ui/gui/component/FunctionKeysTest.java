/*
 * Checks the home screen's function keys after login. A click on F4 opens a confirm dialog with
 * that key's description; its positive button sends the command, and a toast reports it. A long
 * press followed by a finger-up asks the panel for the output's state, which comes back as a
 * toast. Both waits poll the latest toast through the host's pump.
 */
package com.selsalin.ui.gui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.selsalin.vedo.AppSessions;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J8: a function key asks to confirm, sends its real-time command and reports it executed; a long press on an output key shows the output's state. */
@RunWith(RobolectricTestRunner.class)
public class FunctionKeysTest
{
	private final TestHost host = new TestHost();

	@After
	public void tearDown()
	{
		host.stop();
	}

	@Test
	public void keyCommandSwitchesTheOutputAndLongPressShowsItsState() throws Exception
	{
		AppSessions.userOnMainScreen(host, "123456");
		final String executed = TestHost.app().getString(R.string.cmd_executed);
		assertEquals(View.VISIBLE, HomeFragment.f8Button.getVisibility());

		// F4 switches on output 1 (Luce ingresso)
		HomeFragment.f4Button.performClick();
		AlertDialog confirm = AppSessions.nextDialog(host, null);
		// The descriptions are zero-based, so F4 reads index 3.
		assertEquals(RemoteComDataBase.KEYFx_DESC[3], shadowOf(confirm).getMessage());
		MainScreen.press(host, confirm, AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return executed.equals(ShadowToast.getTextOfLatestToast());
			}
		}, 10000));

		// a long press on it, released, asks the panel and shows the state
		assertTrue(HomeFragment.f4Button.performLongClick());
		// performLongClick sends no touch events, so the finger-up the key reacts to is dispatched
		// by hand.
		HomeFragment.f4Button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		// The expected toast is the output name in quotes with its active state, then its second
		// status line on a new line.
		final String state = "\"Luce ingresso\": " + TestHost.app().getString(R.string.stato_uscita_attiva) + "\n"
				+ TestHost.app().getString(R.string.stato_uscita_ok);
		assertTrue(host.pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return state.equals(ShadowToast.getTextOfLatestToast());
			}
		}, 10000));
	}
}
