/*
 * Runs the tablet layout's settings overlay on the main screen. The menu button shows the overlay,
 * and the buttons at positions 0, 1, 2 and 3 start Settings, reload, start Info and quit. Each
 * button hides the overlay, so it is opened again before quitting. Quit asks for confirmation,
 * then stops AppSecService and finishes the screen.
 */
package com.quanenix.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.selsalin.ui.gui.UiSettings;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J24 on a tablet: the main screen's settings overlay opens the settings and the info, reloads
 * the panel's data and quits (a class of its own: each class has its own process).
 */
@RunWith(RobolectricTestRunner.class)
public class MenusOnTabletTest extends MainMenus
{
	/**
	 * The xlarge-land qualifiers pick the layout that has the overlay; only this method runs with
	 * them.
	 */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletOverlay() throws Exception
	{
		AppSecUIMain main = start();
		View overlay = main.findViewById(R.id.homeSettingMenu);
		// The buttons are reached by position, not by id, so reordering them in the layout breaks
		// this test.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) overlay).getChildAt(0);

		main.findViewById(R.id.cust_menu).performClick();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		buttons.getChildAt(0).performClick();
		assertEquals(UiSettings.class.getName(), started());
		// The overlay closes itself when one of its buttons is used.
		assertEquals(View.GONE, overlay.getVisibility());
		buttons.getChildAt(2).performClick();
		assertEquals(AppInfo.class.getName(), started());
		buttons.getChildAt(1).performClick();
		assertReloads();

		// Quit, once confirmed, logs out, stops the service and closes the screen
		main.findViewById(R.id.cust_menu).performClick();
		buttons.getChildAt(3).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(TestHost.app().getString(R.string.ExitDialogMessage), shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStoppedService returns the first stop request recorded, so any earlier stop of
		// another service would be returned instead.
		assertEquals(AppSecService.class.getName(), shadowOf(TestHost.app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
