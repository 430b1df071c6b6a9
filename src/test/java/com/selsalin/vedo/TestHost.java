/*
 * start, follow and followTabs keep a stack of ActivityControllers and a list of services in step
 * with what the app asks for. step sleeps 25 ms of real time, advances the main looper by the same
 * amount, then calls follow and followTabs. pump and pumpUntil repeat step, so the app's own
 * threads run while the test thread sleeps, and each intent the app queues is acted on within one
 * step. startPanel must run before pointUnitAtPanel reads the panel's port, and stop must run
 * after each test.
 */
package com.selsalin.vedo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TabHost;

import com.quanenix.sec.Splashscreen;
import com.selsalin.ui.gui.UiUnitSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import standin.panel.PanelStandIn;

/**
 * Plays the host's part under Robolectric: starts the stand-in panel, points the unit at it
 * through the app's own settings, launches the app from its launcher activity and then creates
 * the services and activities the app starts, while the main looper and the app's threads run.
 * It also plays the LocalActivityManager's part for a TabHost (see followTabs).
 */
public final class TestHost
{
	/** Profile id the stand-in's data file holds for its unit (server id >> 8). */
	public static final long SERVER_ID = 4660L << 8;

	/**
	 * Activities in start order; the last one that is neither finishing nor destroyed is the top
	 * (see current).
	 */
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * One instance per service class: followServices skips a class already in this list.
	 */
	public final List<Service> services = new ArrayList<Service>();
	public PanelStandIn panel;
	/** The activities embedded in a TabHost (see followTabs), by tab tag. */
	public final Map<String, ActivityController<? extends Activity>> tabActivities = new HashMap<String, ActivityController<? extends Activity>>();
	/**
	 * The tab activity shown last, kept so it can be paused when another tab becomes current.
	 */
	private ActivityController<? extends Activity> shownTab;

	public TestHost startPanel() throws Exception
	{
		// PanelStandIn is given port 0, and the port it listens on is read back with getPort.
		panel = new PanelStandIn(0).start();
		return this;
	}

	/** The active unit as UiSettings.setUnitSettings stores it: the stand-in on 127.0.0.1. */
	public TestHost pointUnitAtPanel()
	{
		return pointUnitAt(panel.getPort());
	}

	/** The active unit, on 127.0.0.1 and the port given. */
	public TestHost pointUnitAt(int port)
	{
		// Written with commit, which writes synchronously, so the values are stored before the app
		// reads them.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putLong(UiUnitSettings.serverIdSetting, SERVER_ID)
				.putString(UiUnitSettings.serverNameSetting, "Casa")
				.putString(UiUnitSettings.serverIp, "127.0.0.1")
				.putString(UiUnitSettings.serverPortSetting, String.valueOf(port))
				.putString(UiUnitSettings.deviceId, "1")
				.putString(UiUnitSettings.devicePwd, "1234")
				.commit();
		return this;
	}

	/** The device's Wi-Fi: connected or not, and never put to sleep (the policy the splash asks for). */
	public TestHost wifi(boolean connected)
	{
		Settings.System.putInt(app().getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER);
		// When not connected, the active network info is null, which is what a device with no
		// network reports.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(connected
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null);
		return this;
	}

	public static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the app as the launcher does. */
	public Activity launch()
	{
		// getLaunchIntentForPackage returns null when the package manager knows no launcher
		// activity, and Splashscreen is started directly then.
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(launcher == null ? new Intent(app(), Splashscreen.class) : launcher);
	}

	public Activity start(Intent intent)
	{
		try
		{
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity top = current();
			// e.g. an intent for the class already on top reuses that activity instead of stacking
			// a second instance.
			if (top != null && top.getClass() == cls)
			{
				// singleTop: the running activity takes the intent (brought back first if it was stopped)
				if (resumed(top))
					controllerOf(top).newIntent(intent);
				else
					controllerOf(top).restart().newIntent(intent).resume();
				return top;
			}
			// The old top is paused and stopped before the new activity is created, the order a
			// device follows when moving forward.
			if (top != null && resumed(top))
				controllerOf(top).pause().stop();
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
			activities.add(c);
			// a service started in onCreate is up before the activity goes on, and so is the tab
			// content that its TabHost shows
			followServices();
			// followTabs runs right after create, so a TabHost set up in onCreate has its tab
			// started, and again after visible for setups done later in the lifecycle.
			followTabs();
			c.start().postCreate(null).resume().visible();
			followTabs();
			return c.get();
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The activity on top, or null. */
	public Activity current()
	{
		// Scans newest first and skips activities that are finishing or destroyed; follow removes
		// a finished top later.
		for (int i = activities.size() - 1; i >= 0; i--)
		{
			Activity a = activities.get(i).get();
			if (!a.isFinishing() && !a.isDestroyed())
				return a;
		}
		return null;
	}

	/** The controller of an activity this host started. */
	public ActivityController<? extends Activity> controllerOf(Activity a)
	{
		// Matches by identity; returns null for an activity this host did not start.
		for (ActivityController<? extends Activity> c : activities)
			if (c.get() == a)
				return c;
		return null;
	}

	/**
	 * Creates what the app started since the last call: services, then activities. A top activity
	 * that finished is paused first and stopped and destroyed last, and the one below it resumes.
	 */
	public void follow()
	{
		followServices();
		// Only the newest activity is checked for finishing; a finishing activity lower in the
		// list is left as it is.
		ActivityController<? extends Activity> gone = activities.isEmpty() ? null : activities.get(activities.size() - 1);
		if (gone != null && !gone.get().isFinishing())
			gone = null;
		// The finished top is paused before queued starts are processed, so new activities are
		// created with it already paused.
		if (gone != null && resumed(gone.get()))
			gone.pause();
		Intent i;
		// Intents for other packages are taken off the queue and dropped.
		while ((i = shadowOf(app()).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getPackageName().equals(app().getPackageName()))
				start(i);
		if (gone != null)
		{
			// The activity below resumes before the finished one is stopped and destroyed;
			// mStopped is read so an already stopped top is not stopped twice.
			Activity below = current();
			if (below != null && !resumed(below))
				controllerOf(below).restart().resume();
			if (!ReflectionHelpers.<Boolean>getField(gone.get(), "mStopped"))
				gone.stop();
			gone.destroy();
			activities.remove(gone);
		}
	}

	private void followServices()
	{
		ShadowApplication sa = shadowOf(app());
		Intent i;
		// Drains every queued start; a further start for a class already running is dropped
		// without another onStartCommand.
		while ((i = sa.getNextStartedService()) != null)
		{
			try
			{
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
				boolean running = false;
				for (Service s : services)
					running |= s.getClass() == cls;
				if (!running)
					services.add(Robolectric.buildService(cls, i).create().startCommand(0, 1).get());
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/** Lets the main looper and the app's threads run for about ms milliseconds. */
	public void pump(long ms)
	{
		// At least one step runs even for ms=0; e.g. pump(100) runs about four steps of 25 ms
		// sleep each, plus the time each step takes.
		long end = System.currentTimeMillis() + ms;
		do
		{
			step();
		}
		while (System.currentTimeMillis() < end);
	}

	private void step()
	{
		try
		{
			// The real sleep gives the app's background threads time to run; the looper then runs
			// main-thread work posted up to 25 ms ahead.
			Thread.sleep(25);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		follow();
		followTabs();
	}

	/**
	 * Robolectric's TabHost (ShadowTabHost) only records the tab specs and the current index: it
	 * never starts a tab whose content is an intent, which on a device the TabHost does through
	 * the LocalActivityManager given to setup. This plays that part for the newest activity that
	 * holds a TabHost, as the manager does in single mode: the current tab's activity is started
	 * once per tag and host (again if its intent changes), with the host as its parent, resumed
	 * while it is shown and the host is resumed, and paused when another tab is shown or the host
	 * pauses.
	 */
	private void followTabs()
	{
		Activity host = null;
		TabHost th = null;
		// Searches from the newest activity down for one that is not destroyed and holds
		// android.R.id.tabhost.
		for (int i = activities.size() - 1; i >= 0 && th == null; i--)
		{
			host = activities.get(i).get();
			th = host.isDestroyed() ? null : (TabHost) host.findViewById(android.R.id.tabhost);
		}
		// getCurrentTab is -1 before any tab has been added.
		if (th == null || th.getCurrentTab() < 0)
			return;
		TabHost.TabSpec spec;
		try
		{
			// A current index with no recorded spec throws IndexOutOfBoundsException, which is
			// treated as no tab yet.
			spec = ((ShadowTabHost) Shadow.extract(th)).getCurrentTabSpec();
		}
		catch (IndexOutOfBoundsException e)
		{
			return;
		}
		Intent intent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
		// Tabs whose content is a view or a factory have no intent and are left to the TabHost.
		if (intent == null)
			return;
		ActivityController<? extends Activity> c = tabActivities.get(spec.getTag());
		// a new host has a manager of its own
		if (c != null && c.get().getParent() != host)
			c = null;
		// filterEquals ignores extras, so a new intent that differs only in its extras keeps the
		// running activity.
		if (c != null && (!c.getIntent().filterEquals(intent) || c.get().isDestroyed()))
		{
			if (!c.get().isDestroyed())
				c.pause().stop().destroy();
			c = null;
		}
		if (c == null)
		{
			try
			{
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				c = Robolectric.buildActivity(cls, intent).create();
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
			// setParent makes getParent return the host, which the parent check above relies on.
			shadowOf(c.get()).setParent(host);
			// Only created, started and post-created here; it is resumed below only while the host
			// is resumed.
			c.start().postCreate(null);
			tabActivities.put(spec.getTag(), c);
		}
		// As in single mode, leaving a tab pauses its activity but never stops or destroys it.
		if (c != shownTab && shownTab != null && resumed(shownTab.get()))
			shownTab.pause();
		shownTab = c;
		if (!resumed(host))
		{
			if (resumed(c.get()))
				c.pause();
		}
		else if (!resumed(c.get()))
		{
			// mWindowAdded separates a first resume, which also needs visible() to attach the
			// window, from a later one.
			boolean first = !ReflectionHelpers.<Boolean>getField(c.get(), "mWindowAdded");
			c.resume();
			if (first)
				c.visible();
		}
	}

	private static boolean resumed(Activity a)
	{
		// Reads Activity's private mResumed field by reflection.
		return ReflectionHelpers.<Boolean>getField(a, "mResumed");
	}

	/** Runs until the condition holds or timeoutMs passes; returns whether it holds. */
	public boolean pumpUntil(Callable<Boolean> done, long timeoutMs) throws Exception
	{
		// The condition is checked once more after the deadline, so a result that became true on
		// the last step is still reported.
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.call() && System.currentTimeMillis() < end)
			step();
		return done.call();
	}

	/** Runs until an activity of the class is on top. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T waitFor(final Class<T> cls, long timeoutMs) throws Exception
	{
		pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return cls.isInstance(current());
			}
		}, timeoutMs);
		// Returns null on timeout rather than throwing.
		return cls.isInstance(current()) ? (T) current() : null;
	}

	/** The newest dialog, if it is showing. */
	public static Dialog dialog()
	{
		// Only the latest dialog counts: an older dialog still showing under a newer, dismissed
		// one is not seen.
		Dialog d = ShadowAlertDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	public void stop()
	{
		// Does nothing when startPanel was never called.
		if (panel != null)
			panel.stop();
	}
}
