package com.selsalin.ui.gui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;

import com.selsalin.vedo.AppSessions;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J7 (tablet layout): the "stato centrale" button shows the overall state and opens the 16 area buttons, coloured by the panel's area states. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class AreaStatusTest
{
	private final TestHost host = new TestHost();

	@After
	public void tearDown()
	{
		host.stop();
	}

	private static int colour(Button b)
	{
		// Area buttons have a GradientDrawable background whose colour is a ColorStateList; its
		// default colour is what gets compared.
		return ((GradientDrawable) b.getBackground()).getColor().getDefaultColor();
	}

	@Test
	public void areaButtonsFollowThePanelsAreaStates() throws Exception
	{
		AppSessions.userOnMainScreen(host, "123456");
		final HomeFragment home = HomeFragment.getInstance();
		// The first tab activity holds the area buttons, so views and resources are looked up
		// through it.
		final TabHomeActivity tab = (TabHomeActivity) home.tabActivity[0];
		// Read once so the callback below compares against a fixed value.
		final int red = tab.getResources().getColor(R.color.red);
		// Casa disarmed, Garage not ready, Giardino armed: the most relevant is the armed one
		assertEquals(tab.getString(R.string.area_totale), home.statoCentraleButton.getText());
		// The overall button has a plain ColorDrawable background, unlike the area buttons.
		assertEquals(tab.getResources().getColor(R.color.green), ((ColorDrawable) home.statoCentraleButton.getBackground()).getColor());

		home.statoCentraleButton.performClick();
		// Opening the areas hides the overall-state layer.
		assertEquals(View.INVISIBLE, home.statoCentraleLayer.getVisibility());
		final Button casa = (Button) tab.findViewById(R.id.area1);
		assertEquals("Casa\n" + tab.getString(R.string.area_disinserita), casa.getText());
		// Disarmed Casa is white; Garage shows area_non_pronta, and the armed third area is green.
		assertEquals(tab.getResources().getColor(R.color.white), colour(casa));
		assertEquals("Garage\n" + tab.getString(R.string.area_non_pronta), ((Button) tab.findViewById(R.id.area2)).getText());
		assertEquals(tab.getResources().getColor(R.color.green), colour((Button) tab.findViewById(R.id.area3)));
		// area4 and area16, the first and last unused buttons, must be invisible.
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.area4).getVisibility());
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.area16).getVisibility());

		// an alarm in Casa reaches the open buttons and the overall state with the next area poll
		host.panel.pushAlarm(0);
		// The change arrives with the next area poll, so up to 15 s is allowed, and both
		// conditions must hold in the same check.
		assertTrue(host.pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return colour(casa) == red && home.statoCentraleButton.getText().equals(tab.getString(R.string.area_allarme));
			}
		}, 15000));

		// Closing brings back the grid and the overall-state layer.
		tab.findViewById(R.id.area_chiudi).performClick();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.gridView1).getVisibility());
		assertEquals(View.VISIBLE, home.statoCentraleLayer.getVisibility());
	}
}
