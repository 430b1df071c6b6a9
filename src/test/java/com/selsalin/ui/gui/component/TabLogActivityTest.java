/*
 * Drives the log activity without a panel: ten events are placed in the shared list by hand, and
 * adapter reads stand in for scrolling. length_event is the advertised row count that each new
 * page raises. getCount changes only after reloadDataSetChanged and an idle of the looper.
 */
package com.selsalin.ui.gui.component;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.BaseAdapter;

import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.support.AppSecGlobals;
import com.selsalin.ui.data.LogItem;
import com.selsalin.vedo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Log paging: the list grows by ten, and asks for the entries before, only when its last loaded
 * row is shown with all advertised rows loaded and that row is not the panel's oldest; the list
 * sees a new length only when it is notified.
 */
@RunWith(RobolectricTestRunner.class)
public class TabLogActivityTest
{
	@Test
	public void nextTenOnlyFromTheLastLoadedRowAndCountOnlyOnNotice()
	{
		AppSecGlobals.appContext = RuntimeEnvironment.getApplication();
		// A HomeFragment must exist before the log activity is built.
		new HomeFragment().onCreate(null);
		TabLogActivity tab = Robolectric.buildActivity(TabLogActivity.class).setup().get();
		tab.findViewById(R.id.eventRadio).performClick();
		for (int i = 0; i < 10; i++)
		{
			LogItem e = new LogItem();
			// Ids run from 20 down to 11, newest first.
			e.log_id = (short) (20 - i);
			e.msg = "E" + e.log_id;
			RemoteComDataBase.LOG_EVENT_LIST.add(e);
		}
		TabLogActivity.reloadDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
		BaseAdapter adapter = (BaseAdapter) tab.vedoView.getAdapter();
		assertEquals(10, adapter.getCount());

		// Index 8 is not the last loaded row, so the advertised count stays at 10.
		adapter.getItem(8);
		assertEquals(10, RemoteComDataBase.length_event);
		adapter.getItem(9);
		// Index 9, read with all ten advertised rows loaded, asks for ten more, so 10 becomes 20.
		assertEquals(20, RemoteComDataBase.length_event);
		assertEquals(10, adapter.getCount());
		// A row past the loaded ones still returns an item rather than failing.
		assertEquals("", ((LogItem) adapter.getItem(15)).msg);
		TabLogActivity.reloadDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(20, adapter.getCount());

		// the panel's oldest entry ends the paging
		RemoteComDataBase.length_event = 10;
		// Index 9 is read again, but that row is now flagged as the panel's oldest, so no page is
		// asked for.
		RemoteComDataBase.LOG_EVENT_LIST.get(9).is_last = true;
		adapter.getItem(9);
		assertEquals(10, RemoteComDataBase.length_event);
	}
}
