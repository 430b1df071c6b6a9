/*
 * Drives the whole app under Robolectric and saves a PNG of each screen it reaches, for looking at
 * rather than for checking. The one test brings up a PanelStandIn, points the unit's settings at
 * it and turns Wi-Fi on, then launches the app. It pumps the main looper and draws every new
 * activity until the main screen shows a dialog. It then types the first user's PIN into that
 * dialog and draws the logged-in screen and the Home tab. The reached list is shared by name() and
 * draw(): it stops a screen from being drawn twice while polling, and its size numbers the files.
 */
package com.selsalin.vedo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.quanenix.sec.AppSecUIMain;
import com.selsalin.ui.gui.component.HomeFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.panel.PanelStandIn;

/**
 * Starts the app under Robolectric, its host here, as a user would: the stand-in panel on
 * 127.0.0.1, the unit pointed at it through the app's settings, the launcher intent on
 * Splashscreen, then the screens the app opens. The user's one part is the PIN that the main
 * screen asks for (the first user's, from the stand-in's data file). Each screen reached is
 * drawn to target/screens/. Asserts nothing. -Dvedo.tablet=true runs the tablet layout.
 *
 *   mvn -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	/**
	 * A relative path, so the PNGs land under the working directory; start() creates it before the
	 * first draw().
	 */
	private final File dir = new File("target/screens");
	/**
	 * Names in the order drawn. The size right after each add is the file's number, so the first
	 * screen becomes 01-<name>.png.
	 */
	private final List<String> reached = new ArrayList<String>();

	@Test
	public void start() throws Exception
	{
		// Boolean.getBoolean reads a system property. The qualifiers must be set before any
		// activity is built, or the phone layout is used.
		if (Boolean.getBoolean("vedo.tablet"))
			RuntimeEnvironment.setQualifiers("xlarge-land");
		dir.mkdirs();
		final TestHost host = new TestHost();
		// The panel must listen before the unit is pointed at its port, and the network must be up
		// before launch, or the splash reports no network.
		host.startPanel().pointUnitAtPanel().wifi(true);
		System.out.println("stand-in panel on 127.0.0.1:" + host.panel.getPort());
		try
		{
			draw(host.launch(), null);
			// The result is ignored: after 30000 ms without a PIN dialog, the run still goes on
			// and draws whatever is on top.
			host.pumpUntil(new Callable<Boolean>()
			{
				public Boolean call()
				{
					Activity top = host.current();
					// Checks the plain class name, so each activity is drawn once while polling;
					// later draws with a dialog or a label still go through under other names.
					if (top != null && !reached.contains(name(top, null)))
						draw(top, null);
					return top instanceof AppSecUIMain && TestHost.dialog() != null;
				}
			}, 30000);
			Dialog pin = TestHost.dialog();
			// The PIN is typed only when the dialog's custom view is an EditText. Otherwise the
			// run goes on without logging in, and the later screens show the logged-out state.
			if (pin instanceof AlertDialog && ShadowAlertDialog.getLatestAlertDialog() != null
					&& org.robolectric.Shadows.shadowOf((AlertDialog) pin).getView() instanceof EditText)
			{
				// Drawn before the PIN is typed, so the empty dialog is captured as
				// "AppSecUIMain-dialog".
				draw(host.current(), pin);
				((EditText) org.robolectric.Shadows.shadowOf((AlertDialog) pin).getView()).setText(String.valueOf(firstUserPin()));
				((AlertDialog) pin).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
			// the user logged in: the panel's data fills the tabs
			host.pump(8000);
			// The label keeps this apart from the earlier plain draw of the same activity, for
			// example "AppSecUIMain-logged-in".
			draw(host.current(), "logged-in");
			// the Home tab's content, which the tab host shows in its own window here
			if (HomeFragment.getInstance() != null)
				draw(HomeFragment.getInstance().tabActivity[0], null);
		}
		finally
		{
			// Runs even when a wait or a draw throws, so the list is printed and the panel and app
			// are stopped.
			System.out.println("screens reached: " + reached + " (PNG in " + dir + ")");
			host.stop();
		}
	}

	/**
	 * Parses the PanelStandIn data file as UTF-8 JSON and returns users[0].pin as an int. It
	 * throws if the file is missing, the array is empty or the pin is not a number.
	 */
	private static int firstUserPin() throws Exception
	{
		com.google.gson.JsonObject data = new com.google.gson.JsonParser().parse(
				new String(java.nio.file.Files.readAllBytes(PanelStandIn.DATA_FILE.toPath()), "UTF-8")).getAsJsonObject();
		return data.getAsJsonArray("users").get(0).getAsJsonObject().get("pin").getAsInt();
	}

	/**
	 * Examples: (Splashscreen, null) gives "Splashscreen", (AppSecUIMain, a Dialog) gives
	 * "AppSecUIMain-dialog", and (AppSecUIMain, "logged-in") gives "AppSecUIMain-logged-in".
	 */
	private String name(Activity a, Object what)
	{
		return a.getClass().getSimpleName() + (what == null ? "" : "-" + (what instanceof Dialog ? "dialog" : what));
	}

	/**
	 * Renders the dialog's window when given one, otherwise the activity's window, into an
	 * ARGB_8888 bitmap the size of the decor view, and writes it as PNG.
	 */
	private void draw(Activity a, Object what)
	{
		if (a == null)
			return;
		String name = name(a, what);
		View v = what instanceof Dialog ? ((Dialog) what).getWindow().getDecorView() : a.getWindow().getDecorView();
		// Recorded before the size check, so a screen not yet laid out counts as reached and uses
		// up a number without a PNG. The file numbers can therefore skip.
		reached.add(name);
		if (v.getWidth() == 0 || v.getHeight() == 0)
			return;
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try
		{
			// For example, the third name recorded, for the PIN dialog, is written as
			// 03-AppSecUIMain-dialog.png.
			FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", reached.size(), name)));
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		catch (Exception e)
		{
			// A failed write is only printed, so one screen that cannot be saved does not end the
			// run.
			System.out.println("cannot write " + name + ": " + e);
		}
	}
}
