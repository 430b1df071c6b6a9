/*
 * Builds the area fragment over a bare activity with twelve hand-set area states and checks each
 * button's label and background colour. It then changes one state and checks the redraw. No
 * session or host is used, only the shared panel tables.
 */
package com.selsalin.ui.gui.component;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.support.AppSecGlobals;
import com.selsalin.vedo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The area state bits give each area button its text and colour, the first matching bit in priority order. */
@RunWith(RobolectricTestRunner.class)
public class StatoAreeFragmentTest
{
	@Test
	public void stateBitsGiveTextAndColourInPriorityOrder()
	{
		Activity a = Robolectric.setupActivity(Activity.class);
		// The context is set before the engine is made.
		AppSecGlobals.appContext = a.getApplicationContext();
		// the engine empties the panel's tables when it is made
		AppSecEngine.getInstance();
		// states, texts and colours run in parallel for the first ten entries. Entries 10 and 11
		// have no text and are checked separately below.
		int[] states = {0x1002, 0x0102, 0x0041, 0x8001, 0x0012, 0x000C, 0x0004, 0x0008, 0x0011, 0x0001, 0x0200, 0};
		String[] texts = {"area_allarme", "area_mem_allarme", "area_sabotaggio", "area_inserimento", "area_totale", "area_p1_p2",
				"area_p1", "area_p2", "area_non_pronta", "area_disinserita"};
		int[] colours = {R.color.red, R.color.red, R.color.red, R.color.white, R.color.green, R.color.blue, R.color.blue, R.color.blue,
				R.color.white, R.color.white};
		RemoteComDataBase.NUM_AREE = (short) states.length;
		for (int i = 0; i < states.length; i++)
		{
			RemoteComDataBase.STATO_AREE[i] = states[i];
			// Area 2 gets an empty description, so its button must fall back to the numbered
			// default name.
			RemoteComDataBase.AREE_DESC[i] = i == 1 ? "" : "A" + i;
		}
		FrameLayout box = new FrameLayout(a);
		StatoAreeFragment f = new StatoAreeFragment();
		// onCreateView fills box with the area buttons, and the test looks them up inside it.
		f.onCreateView(a.getLayoutInflater(), box, null);

		for (int i = 0; i < texts.length; i++)
		{
			Button b = button(box, i);
			String name = i == 1 ? "Area 2" : "A" + i;
			assertEquals(name + "\n" + a.getString(a.getResources().getIdentifier(texts[i], "string", a.getPackageName())), b.getText());
			// colour reads the default colour of the button's gradient background.
			assertEquals(a.getResources().getColor(colours[i]), colour(b));
		}
		// a state with no known bit leaves the text as it was; a disabled area and the spare slots are hidden
		assertEquals("Area 11", button(box, 10).getText());
		assertEquals(View.INVISIBLE, button(box, 11).getVisibility());
		// Slot 16 lies beyond the twelve areas set, so the layout holds spare buttons past
		// NUM_AREE, and they stay hidden.
		assertEquals(View.INVISIBLE, button(box, 15).getVisibility());

		// a new state drops the colour of the old one
		RemoteComDataBase.STATO_AREE[0] = 0x0001;
		f.updateAree();
		assertEquals(a.getResources().getColor(R.color.white), colour(button(box, 0)));
	}

	private static Button button(View root, int i)
	{
		// Buttons are found by resource name, with area1 for index 0.
		return (Button) root.findViewById(root.getResources().getIdentifier("area" + (i + 1), "id", root.getContext().getPackageName()));
	}

	private static int colour(Button b)
	{
		return ((GradientDrawable) b.getBackground()).getColor().getDefaultColor();
	}
}
