/*
 * Uses the tablet layout's scene list to run arm all, disarm and a named scene, each with a tap
 * and a confirm. The field last holds the latest dialog seen, so each wait looks for a newer one.
 * armed polls the area table until the first three areas match a bit mask.
 */
package com.selsalin.ui.gui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.ListView;

import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.selsalin.vedo.AppSessions;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J9 (tablet layout): arm all, disarm and a scene from the scene tab; an arming the panel refuses for an open area offers to force it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ScenesTest
{
	private final TestHost host = new TestHost();
	private ListView list;
	private AlertDialog last;

	@After
	public void tearDown()
	{
		host.stop();
	}

	/** Taps a row, confirms, and waits for "command executed" or another dialog. */
	private AlertDialog run(int row) throws Exception
	{
		MainScreen.tap(list.getChildAt(row).findViewById(R.id.scene_button));
		// The previous dialog is handed in and then replaced, so the next run waits for a fresh
		// one.
		last = AppSessions.nextDialog(host, last);
		MainScreen.press(host, last, AlertDialog.BUTTON_POSITIVE);
		return last;
	}

	/** Waits until the area poll shows these armed-total bits (area 1 in bit 0). */
	private boolean armed(final int mask) throws Exception
	{
		return host.pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// Worked example: armed(5) wants areas 1 and 3 total-armed and area 2 not, that is
				// bits 0 and 2. Only the first three areas are read.
				int m = 0;
				for (int i = 0; i < 3; i++)
					m |= (RemoteComDataBase.STATO_AREE[i] & 2) != 0 ? 1 << i : 0;
				return m == mask;
			}
		}, 15000);
	}

	@Test
	public void armAllIsForcedPastTheOpenAreaThenDisarmAndScene() throws Exception
	{
		AppSessions.userOnMainScreen(host, "123456");
		TabSceneActivity scenes = (TabSceneActivity) MainScreen.showTab(host, TabSceneActivity.MY_TAB_POSITION);
		list = (ListView) scenes.findViewById(R.id.vedoList);
		assertEquals(4, list.getChildCount());
		assertEquals("Notte", ((Button) list.getChildAt(2).findViewById(R.id.scene_button)).getText());
		String executed = TestHost.app().getString(R.string.cmd_executed);

		// Garage is not ready: the panel refuses, the app offers to force
		run(0);
		// Row 0 is arm all; the refusal arrives as a second dialog after the confirm.
		AlertDialog force = AppSessions.nextDialog(host, last);
		assertTrue(shadowOf(force).getMessage().toString().startsWith(TestHost.app().getString(R.string.ActionNotPossible)));
		MainScreen.press(host, force, AlertDialog.BUTTON_POSITIVE);
		// The force dialog becomes the one already seen before the next run.
		last = force;
		assertTrue(MainScreen.toasted(host, executed));
		// 7 means all three areas are armed; the 15000 limit leaves room for the poll.
		assertTrue(armed(7));

		run(1);
		assertTrue(armed(0));
		// Notte arms Casa and Giardino
		run(2);
		assertTrue(armed(5));
	}
}
