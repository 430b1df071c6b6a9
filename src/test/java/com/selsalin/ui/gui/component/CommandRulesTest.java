package com.selsalin.ui.gui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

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

/**
 * A function key's parameter gives the command: bits 0-3 its type, bits 4-19 its option; -1 hides
 * the key, type 0 leaves F1-F4 shown and hides F5-F8, only output types (6-8) show a state on a long
 * press. An arming the panel refuses may be forced, or left; a forced one refused again is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandRulesTest
{
	private final TestHost host = new TestHost();
	private AlertDialog last;

	@After
	public void tearDown()
	{
		host.stop();
	}

	/** Clicks a key and confirms; returns the next dialog, if one comes. */
	private AlertDialog command(Button key) throws Exception
	{
		key.performClick();
		last = AppSessions.nextDialog(host, last);
		MainScreen.press(host, last, AlertDialog.BUTTON_POSITIVE);
		host.pump(1500);
		AlertDialog next = TestHost.dialog() instanceof AlertDialog ? (AlertDialog) TestHost.dialog() : null;
		// Returns null when the dialog on screen is still the one just confirmed, so a non-null
		// result is always a new dialog.
		return next != last ? next : null;
	}

	private static void longPress(Button key)
	{
		key.performLongClick();
		// An ACTION_UP follows the long click so the key sees the press end.
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private boolean area(final int i, final boolean armed) throws Exception
	{
		return host.pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return ((RemoteComDataBase.STATO_AREE[i] & 2) != 0) == armed;
			}
		}, 12000);
	}

	@Test
	public void keyParameterGivesTheCommandAndRefusedArmingsAreForcedOrReported() throws Exception
	{
		AppSessions.userOnMainScreen(host, "123456");
		// Worked values: (0x101 << 4) | 2 is 0x1012, type 2 option 0x101; (0x100 << 4) | 2 is
		// 0x1002, option 0x100; (3 << 4) | 8 is 56, type 8 option 3; (2 << 4) | 2 is 34 and (9 <<
		// 4) | 2 is 146, type 2 options 2 and 9.
		short[] keys = {-1, 0, (0x101 << 4) | 2, (0x100 << 4) | 2, 0, (3 << 4) | 8, (2 << 4) | 2, (9 << 4) | 2};
		// Only the first eight entries are replaced, and the copy comes before the call that
		// applies them.
		System.arraycopy(keys, 0, RemoteComDataBase.KEYFx, 0, 8);
		HomeFragment.getInstance().setVedoButtonBehaviour();
		assertEquals(View.GONE, HomeFragment.f1Button.getVisibility());
		assertEquals(View.VISIBLE, HomeFragment.f2Button.getVisibility());
		assertEquals(View.GONE, HomeFragment.f5Button.getVisibility());

		// option 0x101: disarm all, Giardino too
		assertEquals(null, command(HomeFragment.f3Button));
		// Index 2 is Giardino; its armed bit must clear within 12 s.
		assertTrue(area(2, false));

		// type 8 option 3 toggles Cancello; its state shows on a long press, a scene key shows none
		command(HomeFragment.f6Button);
		// Long-pressing F6 after the toggle must toast Cancello's state.
		longPress(HomeFragment.f6Button);
		String state = "\"Cancello\": " + TestHost.app().getString(R.string.stato_uscita_attiva) + "\n" + TestHost.app().getString(R.string.stato_uscita_ok);
		assertTrue(MainScreen.toasted(host, state));
		// F7 shows no state of its own, so after 2.5 s the latest toast is still F6's.
		longPress(HomeFragment.f7Button);
		host.pump(2500);
		assertEquals(state, ShadowToast.getTextOfLatestToast());

		// arm all is refused for Garage; left unforced, nothing is armed
		AlertDialog force = command(HomeFragment.f4Button);
		// The refused arming opens a force dialog; declining it leaves area 0 unarmed after 6 s.
		assertTrue(force.isShowing());
		MainScreen.press(host, force, AlertDialog.BUTTON_NEGATIVE);
		// The declined dialog becomes last so the next command does not take it for a new one.
		last = force;
		host.pump(6000);
		assertEquals(0, RemoteComDataBase.STATO_AREE[0] & 2);

		// scene 9 is unknown to the panel: refused, forced, refused again
		force = command(HomeFragment.f8Button);
		MainScreen.press(host, force, AlertDialog.BUTTON_POSITIVE);
		last = force;
		// Forcing the unknown scene is refused again and reported with forz_ins_area_failed, and
		// cmd_executed is not the latest toast.
		assertTrue(MainScreen.toasted(host, TestHost.app().getString(R.string.forz_ins_area_failed)));
		assertNotEquals(TestHost.app().getString(R.string.cmd_executed), ShadowToast.getTextOfLatestToast());
	}
}
