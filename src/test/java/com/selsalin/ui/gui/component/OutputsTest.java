package com.selsalin.ui.gui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.ListView;

import com.selsalin.vedo.AppSessions;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J10: the outputs tab lists the panel's outputs with their states, polled; a tap switches one and the list shows its new state. */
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
		return ((Button) list.getChildAt(i).findViewById(R.id.scene_button)).getText().toString();
	}

	@Test
	public void tapSwitchesAnOutputAndThePollShowsIt() throws Exception
	{
		AppSessions.userOnMainScreen(host, "123456");
		TabUsciteActivity tab = (TabUsciteActivity) MainScreen.showTab(host, TabUsciteActivity.MY_TAB_POSITION);
		final ListView list = tab.vedoView;
		final String on = tab.getString(R.string.stato_uscita_attiva_tab), off = tab.getString(R.string.stato_uscita_disattiva_tab);
		assertEquals(4, list.getChildCount());
		assertEquals("Luce ingresso\n" + off, row(list, 0));
		assertEquals("Irrigazione\n" + on, row(list, 1));
		assertEquals("Sirena radio\n" + off, row(list, 3));

		MainScreen.tap(list.getChildAt(1).findViewById(R.id.scene_button));
		AlertDialog confirm = AppSessions.nextDialog(host, null);
		MainScreen.press(host, confirm, AlertDialog.BUTTON_POSITIVE);
		assertTrue(host.pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return row(list, 1).equals("Irrigazione\n" + off);
			}
		}, 8000));
	}
}
