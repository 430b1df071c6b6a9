/*
 * Runs in the tablet landscape layout, logs in as a user allowed to manage keys and opens the keys
 * tab. Each row carries a key name and a spinner of users. Choosing an entry must reach the
 * panel's key-user table and then show back in the spinner once the list reloads.
 */
package com.selsalin.ui.gui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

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

/** J12 (tablet layout): the keys tab lists the proximity keys and their users; assigning a user writes it to the panel and the list shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ProximityKeysTest
{
	private final TestHost host = new TestHost();

	@After
	public void tearDown()
	{
		host.stop();
	}

	private static Spinner user(ListView list, int row)
	{
		return (Spinner) list.getChildAt(row).findViewById(R.id.user_button);
	}

	@Test
	public void assigningAUserWritesItToThePanel() throws Exception
	{
		// Anna may change PINs (all users and keys) and manage keys
		AppSessions.userOnMainScreen(host, "654321");
		TabChiaviActivity tab = (TabChiaviActivity) MainScreen.showTab(host, TabChiaviActivity.MY_TAB_POSITION);
		final ListView list = tab.vedoView;
		// For this user's rights, the mask over the list stays gone.
		assertEquals(View.GONE, tab.maskView.getVisibility());
		assertEquals(3, list.getChildCount());
		assertEquals("Chiave verde", ((Button) list.getChildAt(2).findViewById(R.id.key_button)).getText());
		assertEquals("Mario", user(list, 0).getSelectedItem());
		// Row 2 starts with the no-user entry.
		assertEquals(tab.getString(R.string.proxy_key_no_user), user(list, 2).getSelectedItem());

		// Spinner position 2 is the user the panel must record, as user 2, for key 2.
		user(list, 2).setSelection(2);
		assertTrue(host.pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// Both the table and the redrawn spinner must agree; the table alone could change
				// before the list refreshes.
				return RemoteComDataBase.CHIAVI_UTENTE.get((short) 2) == 2 && "Anna".equals(user(list, 2).getSelectedItem());
			}
		}, 10000));
	}
}
