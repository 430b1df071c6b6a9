/*
 * Drives the log tab through a logged-in session. It waits for the alarm list, switches to events,
 * pages by scrolling, expands a row and reloads with a simulated pull. The rows helper polls the
 * shared list field through the host's pump, so the test must assign that field before the first
 * call.
 */
package com.selsalin.ui.gui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenix.sec.AppSecEngine;
import com.selsalin.ui.data.LogItem;
import com.selsalin.vedo.AppSessions;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11: the log tab shows the panel's alarms and events ten at a time, the next ten when scrolled to, reloads on a pull and expands a tapped row. */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest
{
	/**
	 * One host per test instance; tearDown stops it after every test, whether it passed or failed.
	 */
	private final TestHost host = new TestHost();
	private ListView list;

	@After
	public void tearDown()
	{
		host.stop();
	}

	/** Waits for n rows (at least -n when n < 0), the newest first. */
	private boolean rows(final int n, final String first) throws Exception
	{
		return host.pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// A negative n sets a floor: rows(-10, x) holds with 10 or more rows, while
				// rows(12, x) holds only with exactly 12. Either way, row 0 must carry the newest
				// message.
				return (n < 0 ? list.getAdapter().getCount() >= -n : list.getAdapter().getCount() == n) && ((LogItem) list.getAdapter().getItem(0)).msg.equals(first);
			}
		}, 10000);
	}

	@Test
	public void eventsComeTenAtATimeAndReloadOnPull() throws Exception
	{
		AppSessions.userOnMainScreen(host, "123456");
		TabLogActivity tab = (TabLogActivity) MainScreen.showTab(host, TabLogActivity.MY_TAB_POSITION);
		list = tab.vedoView;
		// Alarms are the tab's first list, here a single entry.
		assertTrue(rows(1, "Allarme Ingresso"));

		tab.findViewById(R.id.eventRadio).performClick();
		// ten, then the ten before them (two left) once the tenth row is shown
		assertTrue(rows(-10, "Chiusura Cancello"));
		// Showing index 9, the last loaded row, is what asks for the earlier page. The panel holds
		// two more, so the count settles at 12 with the oldest entry at index 11.
		list.setSelection(9);
		assertTrue(rows(12, "Chiusura Cancello"));
		assertEquals("Inserimento Giardino", ((LogItem) list.getAdapter().getItem(11)).msg);

		list.setSelection(0);
		// The pause lets the list lay its rows out again after the jump back, so getChildAt(0) is
		// the first item.
		host.pump(200);
		View row = list.getChildAt(0);
		list.performItemClick(row, 0, 0);
		// A tap swaps the short text for the expanded text on the same row view.
		assertEquals(View.GONE, row.findViewById(R.id.log_txt).getVisibility());
		assertEquals("Chiusura Cancello", ((TextView) row.findViewById(R.id.log_txt_expand)).getText());

		// a new event at the panel, then a pull on the list
		AppSecEngine.getInstance().executeRealTimeCmd((byte) 6, (short) 1);
		host.pump(500);
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) tab.findViewById(R.id.swipe_container);
		// A finger goes down near the top, is dragged in 20-pixel steps to 600 and is lifted: a
		// pull long enough for the layout to start refreshing.
		swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 20; y <= 600; y += 20)
			swipe.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 100, y, 0));
		swipe.dispatchTouchEvent(MotionEvent.obtain(0, 700, MotionEvent.ACTION_UP, 100, 600, 0));
		assertTrue(swipe.isRefreshing());
		// the layout calls its listener when the spinner's view animation ends, which Robolectric's
		// animation runner never reports (View.onAnimationEnd): the call the layout makes then
		tab.onRefresh();
		// After the reload, the newest row is the event the command produced.
		assertTrue(rows(-10, "Uscita Luce ingresso attivata - Mario"));
	}
}
