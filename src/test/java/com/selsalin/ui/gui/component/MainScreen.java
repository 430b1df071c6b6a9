/*
 * Helpers shared by the main-screen tests. Each takes the test's host and pumps it between steps
 * so that work posted to the main looper runs.
 */
package com.selsalin.ui.gui.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import com.selsalin.vedo.TestHost;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowToast;

/** The main screen of the jobs J6-J12 (opened with AppSessions.userOnMainScreen): its tabs, dialogs and toasts. */
final class MainScreen
{
	private MainScreen()
	{
	}

	/** Selects a tab of the main screen and waits for its activity. */
	static Activity showTab(TestHost host, final int position) throws Exception
	{
		// The tab is selected with its second flag off. Then the tab's activity slot is polled
		// until it holds an activity that is not finishing.
		HomeFragment.getInstance().setTab(position, false);
		host.pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				Activity a = HomeFragment.getInstance().tabActivity[position];
				return a != null && !a.isFinishing();
			}
		}, 10000);
		// The pumpUntil result is not checked, so if the wait runs out the returned activity may
		// be null or finishing. The extra pump of 500 runs what the new tab posted after starting.
		host.pump(500);
		return HomeFragment.getInstance().tabActivity[position];
	}

	/** Waits until the latest toast reads text. */
	static boolean toasted(TestHost host, final String text) throws Exception
	{
		return host.pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		}, 10000);
	}

	/** Presses a button of a dialog; its listener runs from the main looper. */
	static void press(TestHost host, AlertDialog d, int which)
	{
		d.getButton(which).performClick();
		// The listener runs from the main looper, so a short pump is needed before callers look
		// for its effect.
		host.pump(100);
	}

	/** A finger down and up on v, as the app's touch listeners read a press. */
	static void tap(View v)
	{
		// DOWN and UP land at the same point, ten apart in event time.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
	}
}
