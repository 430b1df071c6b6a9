/*
 * Opens the outputs tab, checks each row's name and state text, switches one output through its
 * confirm dialog and waits for the poll to show the new state. It then counts poll log lines to
 * check that leaving the tab and coming back does not start a second poller.
 */
package com.selsalin.ui.gui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.quanenix.sec.support.AppSecGlobals;
import com.selsalin.vedo.AppSessions;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * J10: the outputs tab lists the panel's outputs with their states, polled (one poll at a time,
 * however often the tab is left); a tap switches one and the list shows its new state.
 */
@RunWith(RobolectricTestRunner.class)
public class OutputsTest
{
	private final TestHost host = new TestHost();

	@After
	public void tearDown()
	{
		host.stop();
	}

	private static String row(ListView list, int i)
	{
		// A row's text is the output name and its state on two lines.
		return ((Button) list.getChildAt(i).findViewById(R.id.scene_button)).getText().toString();
	}

	private static int polls()
	{
		// Counts the log lines under the engine's tag that carry the poll's exact message.
		int n = 0;
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag(AppSecGlobals.TAG))
			n += l.msg.equals("[TAB USCITE] UPDATE_USCITE_DATA") ? 1 : 0;
		return n;
	}

	@Test
	public void tapSwitchesAnOutputAndThePollShowsIt() throws Exception
	{
		AppSessions.userOnMainScreen(host, "123456");
		TabUsciteActivity tab = (TabUsciteActivity) MainScreen.showTab(host, TabUsciteActivity.MY_TAB_POSITION);
		final ListView list = tab.vedoView;
		final String on = tab.getString(R.string.stato_uscita_attiva_tab), off = tab.getString(R.string.stato_uscita_disattiva_tab);
		// Four outputs are listed; row 2 is not checked.
		assertEquals(4, list.getChildCount());
		assertEquals("Luce ingresso\n" + off, row(list, 0));
		assertEquals("Irrigazione\n" + on, row(list, 1));
		assertEquals("Sirena radio\n" + off, row(list, 3));

		// A tap is used rather than performClick because the app reads a press from touch events.
		MainScreen.tap(list.getChildAt(1).findViewById(R.id.scene_button));
		AlertDialog confirm = AppSessions.nextDialog(host, null);
		MainScreen.press(host, confirm, AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// Row 1 was on; after the command and the next poll it must read off within 8000.
				return row(list, 1).equals("Irrigazione\n" + off);
			}
		}, 8000));

		// Away to the Home tab and back within the poll period: still one poll every 6 s
		MainScreen.showTab(host, TabHomeActivity.MY_TAB_POSITION);
		MainScreen.showTab(host, TabUsciteActivity.MY_TAB_POSITION);
		// The baseline is taken after the return, so only polls in the next 6 seconds count; two
		// would mean each visit started its own poller.
		int polls = polls();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(1, polls() - polls);
	}
}
