/*
 * Checks the link's read loop and device-login start-up against a locally started panel.
 * panelAfter puts a relay between app and panel that writes some bytes to the app before relaying.
 * The read loop therefore sees leftover data ahead of the panel's first answer. The second test
 * sets needFirstReload and waits for the database fields filled by the parameter reads that follow
 * the device login. tearDown destroys the handler before the panel stops.
 */
package com.quanenix.sec.remotecom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.support.AppSecGlobals;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.vedo.TestHost;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The panel link against the stand-in panel: connection, device login, database version and
 * the parameter reads that fill RemoteComDataBase.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteComHandlerTest
{
	private final TestHost host = new TestHost();

	@Before
	public void setUp() throws Exception
	{
		// The unit: the stand-in on this machine, reached on the local path (the phone is on Wi-Fi),
		// with the id of the profile the stand-in holds for it
		host.startPanel().pointUnitAtPanel().wifi(true);
	}

	@After
	public void tearDown()
	{
		AppSecEngine.getInstance().destroyRemoteComHandler(true);
		host.stop();
	}

	// Copies what arrives on one socket to the other, on a thread of its own
	private static void pipe(final InputStream in, final OutputStream out)
	{
		// Copies until end of stream; a closed or failing socket ends the thread quietly.
		new Thread()
		{
			public void run()
			{
				try
				{
					byte[] b = new byte[1000];
					for (int n; (n = in.read(b)) >= 0;)
						out.write(b, 0, n);
				}
				catch (IOException e)
				{
				}
			}
		}.start();
	}

	// A port that takes the app to the stand-in, after the bytes given, as if left from earlier
	private int panelAfter(final byte[] first) throws IOException
	{
		// The relay takes a single connection, and its port replaces the unit's port through
		// pointUnitAt.
		final ServerSocket relay = new ServerSocket(0);
		new Thread()
		{
			public void run()
			{
				try
				{
					Socket app = relay.accept();
					Socket panel = new Socket("127.0.0.1", host.panel.getPort());
					// The leading bytes are written before piping starts, so they reach the app
					// ahead of anything the panel sends.
					app.getOutputStream().write(first);
					pipe(app.getInputStream(), panel.getOutputStream());
					pipe(panel.getInputStream(), app.getOutputStream());
				}
				catch (IOException e)
				{
				}
			}
		}.start();
		return relay.getLocalPort();
	}

	@Test
	public void bytesWithoutAWholePacketBeforeTheAnswerDoNotStopTheLink() throws Exception
	{
		AppSecGlobals.appContext = TestHost.app();
		// the tail of a packet: its end byte comes before the start of the next one
		host.pointUnitAt(panelAfter(new byte[] { 0x01, (byte) 0xF2 }));
		PanelLink.connect();
		// Destroyed so that the next connect makes a new handler on the second relay.
		AppSecEngine.getInstance().destroyRemoteComHandler(true);

		// a full buffer that holds no whole packet
		host.pointUnitAt(panelAfter(new byte[1000]));
		PanelLink.connect();
	}

	@Test
	public void deviceLoginDatabaseVersionAndParameterReadsFillTheDataBase() throws Exception
	{
		AppSecGlobals.appContext = TestHost.app();
		AppSecGlobals.needFirstReload = true;
		// The device login, as AppSecService sends it once the link is up and resends it until
		// it is answered
		PanelLink.connect();

		PanelLink.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// The reads arrive one by one, so the wait ends only once the third area's
				// description and all four output descriptions are in.
				return RemoteComDataBase.NUM_AREE == 3 && !RemoteComDataBase.AREE_DESC[2].isEmpty()
						&& RemoteComDataBase.USCITE_DESC.size() == 4;
			}
		}, 20000);
		assertEquals(RemoteComHandler.remoteComStates.DEV_LOGIN, AppSecEngine.getInstance().getRemoteComHandler().getRemoteComState());
		assertEquals(29, UiUnitSettings.getDbVersion());
		// AREE_DESC may be longer than the three areas in use, so only its first three entries are
		// compared.
		assertArrayEquals(new String[] { "Casa", "Garage", "Giardino" }, Arrays.copyOf(RemoteComDataBase.AREE_DESC, 3));
		assertEquals(3, RemoteComDataBase.NUM_USCITE);
		assertEquals(1, RemoteComDataBase.NUM_RADIO);
		// The keys are cast to short so they box to Short. The four descriptions cover three wired
		// outputs and one radio output, under keys 1, 3 and 4.
		assertEquals("Luce ingresso", RemoteComDataBase.USCITE_DESC.get((short) 1));
		assertEquals("Cancello", RemoteComDataBase.USCITE_DESC.get((short) 3));
		assertEquals("Sirena radio", RemoteComDataBase.USCITE_DESC.get((short) 4));
	}
}
