/*
 * Walks the splash through three failures and one recovery, all on one port chosen at the start.
 * With Wi-Fi off it shows the no-network message. With Wi-Fi back and nothing listening, device
 * login fails with a dialog offering Settings and Close. With a server that accepts but never
 * answers, the splash times out after 30 s of looper time. With a real PanelStandIn on that port,
 * Retry reaches the main screen in DEV_LOGIN. waitForDialog is the common step, and tearDown
 * closes the silent server along with the host.
 */
package com.quanenix.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.quanenix.sec.remotecom.RemoteComHandler;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.vedo.TestHost;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.panel.PanelStandIn;

/**
 * J4: started without network the splash says so; once Wi-Fi is back a panel that is down ends in
 * the Retry / Close / Settings dialog; a panel that takes the connection but never answers ends
 * in the countdown dialog; Retry connects once the panel is up.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionFailureTest
{
	private final TestHost host = new TestHost();
	/**
	 * Set only once startSilentPanel runs; tearDown closes it only if it was created.
	 */
	private ServerSocket silent;
	/**
	 * Accepted connections are kept here and never read or written, so the app waits for an answer
	 * that never comes.
	 */
	private final List<Socket> held = new ArrayList<Socket>();

	@After
	public void tearDown() throws Exception
	{
		host.stop();
		if (silent != null)
			silent.close();
	}

	/**
	 * Polls up to 30 s for an AlertDialog with exactly this message. It then asserts, so a timeout
	 * fails showing the message actually present, or null.
	 */
	private AlertDialog waitForDialog(final String message) throws Exception
	{
		host.pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return TestHost.dialog() instanceof AlertDialog && message.equals(shadowOf((AlertDialog) TestHost.dialog()).getMessage());
			}
		}, 30000);
		assertEquals(message, TestHost.dialog() == null ? null : shadowOf((AlertDialog) TestHost.dialog()).getMessage());
		return (AlertDialog) TestHost.dialog();
	}

	// A panel that takes connections and never answers
	private void startSilentPanel(int port) throws Exception
	{
		// Bound here, before the thread starts, so the port is already listening when Retry is
		// clicked.
		silent = new ServerSocket(port);
		new Thread()
		{
			public void run()
			{
				try
				{
					// Runs until accept throws, which happens once silent is closed; that
					// exception is dropped because it is the expected way out.
					while (true)
						held.add(silent.accept());
				}
				catch (Exception e)
				{
				}
			}
		}.start();
	}

	@Test
	public void failuresAreToldAndRetryConnectsOnceThePanelIsUp() throws Exception
	{
		int port;
		// Binding port 0 yields a free port, and closing it at once leaves nothing listening
		// there, so connections are refused until a server is started on it.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		// commit writes synchronously, so the splash reads these settings on launch.
		PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
				.putLong(UiUnitSettings.serverIdSetting, TestHost.SERVER_ID)
				.putString(UiUnitSettings.serverIp, "127.0.0.1")
				.putString(UiUnitSettings.serverPortSetting, String.valueOf(port))
				.putString(UiUnitSettings.deviceId, "1")
				.putString(UiUnitSettings.devicePwd, "1234")
				.commit();
		host.wifi(false);
		host.launch();
		waitForDialog("Nessuna rete disponibile.");

		// Wi-Fi comes back while the panel is down
		host.wifi(true);
		// The app only notices Wi-Fi is back through this broadcast; host.wifi alone does not tell
		// it.
		TestHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AlertDialog failed = waitForDialog("Accesso del dispositivo non riuscito.");
		assertEquals("Impostazioni", failed.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals("Chiudi Vedo", failed.getButton(AlertDialog.BUTTON_NEUTRAL).getText());

		// the panel takes the connection but doesn't answer: the splash gives up after 30 s
		startSilentPanel(port);
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the Retry's connection reach the silent server before the clock jumps; otherwise
		// the 30 s could pass before any connection is attempted.
		host.pump(500);
		// Moves the looper clock past the splash's timeout without a real 30 s wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		AlertDialog timeout = waitForDialog("Tempo scaduto.");

		// Frees the port for the real panel. Assigning it to host.panel lets host.stop shut it
		// down.
		silent.close();
		host.panel = new PanelStandIn(port).start();
		timeout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNotNull(host.waitFor(AppSecUIMain.class, 30000));
		// DEV_LOGIN shows the device, not a user, is logged in after the Retry.
		assertEquals(RemoteComHandler.remoteComStates.DEV_LOGIN, AppSecEngine.getInstance().getRemoteComHandler().getRemoteComState());
	}
}
