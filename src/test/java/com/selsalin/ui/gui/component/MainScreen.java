package com.selsalin.ui.gui.component;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.remotecom.RemoteComHandler;
import com.selsalin.vedo.TestHost;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowToast;

/** The main screen of the jobs J6-J12: the app started against the stand-in panel, the user logged in with a PIN (as J5). */
final class MainScreen
{
	private MainScreen()
	{
	}

	static AppSecUIMain open(TestHost host, String pin) throws Exception
	{
		host.startPanel().pointUnitAtPanel().wifi(true);
		host.launch();
		AppSecUIMain main = host.waitFor(AppSecUIMain.class, 30000);
		AlertDialog d = nextDialog(host, null);
		((EditText) shadowOf(d).getView()).setText(pin);
		press(host, d, AlertDialog.BUTTON_POSITIVE);
		host.pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return AppSecEngine.getInstance().getRemoteComHandler().getRemoteComState() == RemoteComHandler.remoteComStates.USER_LOGIN
						&& HomeFragment.getInstance().tabActivity[0] != null;
			}
		}, 20000);
		host.pump(1000);
		return main;
	}

	/** Waits for a showing dialog other than previous and the progress ones. */
	static AlertDialog nextDialog(TestHost host, final Dialog previous) throws Exception
	{
		host.pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				Dialog d = TestHost.dialog();
				return d != null && d != previous && !(d instanceof ProgressDialog);
			}
		}, 20000);
		Dialog d = TestHost.dialog();
		return d != previous && !(d instanceof ProgressDialog) ? (AlertDialog) d : null;
	}

	/** Selects a tab of the main screen and waits for its activity. */
	static Activity showTab(TestHost host, final int position) throws Exception
	{
		HomeFragment.getInstance().setTab(position, false);
		host.pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				Activity a = HomeFragment.getInstance().tabActivity[position];
				return a != null && !a.isFinishing();
			}
		}, 10000);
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
		host.pump(100);
	}

	/** A finger down and up on v, as the app's touch listeners read a press. */
	static void tap(View v)
	{
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
	}
}
