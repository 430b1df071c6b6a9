/*
 * Logs in as a user limited to one area and reads the Home grid through its adapter: a camera,
 * another app, then the media explorer last. Each click is followed by the dialog it opens.
 * Pressing that dialog's positive button hands the chosen element to the engine, where the test
 * finds the same object. The explorer click needs no dialog and swaps the grid for the media
 * container.
 */
package com.selsalin.ui.gui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;

import com.quanenix.sec.AppSecEngine;
import com.selsalin.ui.component.GridViewHomeAdapter;
import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.vedo.AppSessions;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J6: the Home tab's grid holds the panel's cameras of the user's areas, the other apps and the
 * media explorer; a click asks to confirm the call the user places and starts its action.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeGridTest
{
	private final TestHost host = new TestHost();

	@After
	public void tearDown()
	{
		host.stop();
	}

	@Test
	public void gridListsThePanelsCamerasAppsAndExplorerAndAClickStartsItsAction() throws Exception
	{
		// Anna has area 1 only: the camera of area 3, "Retro", is not hers
		AppSessions.userOnMainScreen(host, "654321");
		TabHomeActivity home = (TabHomeActivity) HomeFragment.getInstance().tabActivity[0];
		GridView grid = (GridView) home.findViewById(R.id.gridView1);
		GridViewHomeAdapter adapter = (GridViewHomeAdapter) grid.getAdapter();
		// Names are read through the adapter rather than the grid's child views, so the check does
		// not depend on how many cells are laid out.
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(adapter.getItemOnIndex(i).getDisplayName());
		assertEquals(Arrays.asList("Ingresso", "Vedo cucina", home.getString(R.string.explorer_menu)), names);

		// a camera: confirm, then the call goes to the signaling stack
		AddressBookElement cam = adapter.getItemOnIndex(0);
		// The camera is marked operative before the click, and the status getter confirms the flag
		// took.
		cam.setIsElementOperative(true);
		assertEquals(AddressBookElement.camStatus.OPERATIVE, cam.getIsElementOperative());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		AlertDialog confirm = AppSessions.nextDialog(host, null);
		assertEquals("Chiamata a Ingresso", shadowOf(confirm).getTitle());
		assertEquals("Avviare la chiamata?", shadowOf(confirm).getMessage().toString());
		assertEquals("Chiama", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		MainScreen.press(host, confirm, AlertDialog.BUTTON_POSITIVE);
		// This asserts the same instance, not an equal copy: the element the dialog passes on is
		// the adapter's own.
		assertSame(cam, AppSecEngine.getInstance().getSignalingHandler().elementBascula);

		// another app: confirm, then the app call goes to the panel
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		// The camera's dialog is given as the one already seen.
		AlertDialog appCall = AppSessions.nextDialog(host, confirm);
		assertEquals("Chiamata all'app Vedo cucina", shadowOf(appCall).getTitle());
		assertEquals("Chiama", appCall.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		MainScreen.press(host, appCall, AlertDialog.BUTTON_POSITIVE);
		assertSame(adapter.getItemOnIndex(1), AppSecEngine.getInstance().intercall_element);

		// the explorer opens the media browser in place of the grid
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.vedoContainer).getVisibility());
		// The central state layer is made invisible rather than gone while the explorer is open.
		assertEquals(View.INVISIBLE, HomeFragment.getInstance().statoCentraleLayer.getVisibility());
	}
}
