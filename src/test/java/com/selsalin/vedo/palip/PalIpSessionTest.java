/*
 * Runs the engine's camera-unit GRAB and VIDEO sessions against the host's panel, then checks what
 * reaches the screen and the static RemoteComDataBase. A Handler on the main looper turns every
 * message the engine sends into entries of screen, and pumpUntil and got poll that list while the
 * host runs. The single test keeps a fixed order: an alarm is pushed so NOTIF holds it, a plain
 * grab fills PALIP, and the same grab through noisyLink must rebuild identical images. A clip
 * follows, then an alarm the unit does not keep, and last the signaling loop. Threads named Timer-
 * are compared before and after steps, so a session that leaves a sending timer alive fails.
 */
package com.selsalin.vedo.palip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.RemoteComPalIPData;
import com.quanenix.sec.remotecom.packets.RemoteComGrab;
import com.quanenix.sec.remotecom.packets.RemoteComNotification;
import com.quanenix.sec.remotecom.packets.RemoteComPacket;
import com.selsalin.ui.gui.component.VideoFragment;
import com.selsalin.vedo.AppSessions;
import com.selsalin.vedo.TestHost;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The camera-unit sessions (GRAB and VIDEO) of PalIpComHandler, driven by the engine against the
 * stand-in camera unit: their states, what they hand on and their error codes.
 */
@RunWith(RobolectricTestRunner.class)
public class PalIpSessionTest
{
	private final TestHost host = new TestHost();
	// what the engine sends to the current screen: key, or key=byte
	private final List<String> screen = new ArrayList<String>();

	/**
	 * Runs after the test even when an assertion fails, so what the host started does not outlive
	 * it.
	 */
	@After
	public void tearDown()
	{
		host.stop();
	}

	/**
	 * Pumps the host for up to 15 s until screen holds msg as a whole entry, for example
	 * "messagePalipError=9" and not "messagePalipError"; a timeout returns false, so the caller's
	 * assertTrue fails. Entries stay in the list, so one from an earlier step also matches unless
	 * screen was cleared.
	 */
	private boolean got(final String msg) throws Exception
	{
		return host.pumpUntil(() -> screen.contains(msg), 15000);
	}

	/** The notification of alarm 0 of panel.json at another time: no camera unit keeps it. */
	private static RemoteComNotification unknownAlarm(RemoteComNotification n)
	{
		// Bytes 8 to 11 come from n: palIp and cams are each raised by one, and the zone agent and
		// zone id are unchanged. Each (byte) cast keeps only the low eight bits, so a value whose
		// low byte is 0xFF wraps to 0.
		byte[] p = { 0, 1, 0, 0, 0, 0x58, 2, 34, (byte) (n.getPalIp() + 1), (byte) (n.getCams() + 1), n.getZoneAgent(), (byte) n.getZoneId(), 0, 1, 1, 2, 3, 4, 0 };
		RemoteComNotification u = new RemoteComNotification();
		u.setPayload(p);
		// A table that does not decode fails the test here rather than later inside the engine.
		assertTrue(u.decodePayload());
		return u;
	}

	/** The live timer threads started since before. */
	private static List<Thread> timersSince(Set<Thread> before)
	{
		List<Thread> l = new ArrayList<Thread>();
		// Thread.getAllStackTraces lists only live threads, so a timer that has ended drops out.
		// An empty list means every thread named Timer- started after the snapshot has finished;
		// Timer- is the default name java.util.Timer gives its thread. Timers given another name
		// are not seen.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-") && !before.contains(t))
				l.add(t);
		return l;
	}

	/**
	 * A link to the camera unit that first passes the end flag of a frame whose start was lost,
	 * and the unit's first image chunk answered "busy" (10). The unit's port is kept in a short.
	 */
	private static ServerSocket noisyLink(final int unitPort) throws Exception
	{
		ServerSocket link = null;
		for (int i = 0; link == null; i++)
		{
			try
			{
				// nextInt(12000) gives 0 to 11999, so the port lies between 20000 and 31999. That
				// is below 32768, so the port survives the cast to the short TCP_PORT without
				// turning negative. A taken port throws BindException and another port is tried;
				// the 52nd failure (i = 51) is rethrown.
				link = new ServerSocket(20000 + new Random().nextInt(12000), 1, InetAddress.getLoopbackAddress());
			}
			catch (BindException e)
			{
				if (i > 50)
					throw e;
			}
		}
		final ServerSocket server = link;
		new Thread(() -> {
			// Relays a single app connection. The unit side is opened only once the app connects,
			// and both sockets close when the unit's stream ends or fails.
			try (Socket app = server.accept(); Socket unit = new Socket(InetAddress.getLoopbackAddress(), unitPort))
			{
				new Thread(() -> {
					try
					{
						// App-to-unit bytes are copied unchanged on their own thread, so both
						// directions flow at once.
						for (int b; (b = app.getInputStream().read()) >= 0;)
							unit.getOutputStream().write(b);
					}
					catch (Exception e) { }
				}).start();
				InputStream in = unit.getInputStream();
				OutputStream out = app.getOutputStream();
				// A lone end flag sent before any frame, which the app's reader must skip.
				out.write(0xF2);
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				boolean busy = false;
				// Everything since the previous end flag is taken as one frame. So f[0] is the
				// start flag, and the copy range 1 to length-1 gives the frame body without both
				// flags. This relies on the unit sending nothing between frames.
				for (int b; (b = in.read()) >= 0;)
				{
					frame.write(b);
					if (b != 0xF2)
						continue;
					byte[] f = frame.toByteArray();
					frame.reset();
					RemoteComPacket p = RemoteComPacket.decodePacket(Arrays.copyOfRange(f, 1, f.length - 1), f.length - 2);
					// Only the first image chunk is altered. busy lets every later chunk through
					// unchanged, including those repeated after the restart.
					if (!busy && p instanceof RemoteComGrab && ((RemoteComGrab) p).getSubCMD() == 8)
					{
						f[3] = 10; // the error byte, after the start flag, packet id and command
						busy = true;
					}
					out.write(f);
				}
			}
			catch (Exception e) { }
		}).start();
		return server;
	}

	@Test
	public void grabAndVideoSessionsRunTheirStepsAndReportMissingMedia() throws Exception
	{
		AppSessions.unitSaved(host);
		assertTrue(AppSessions.inBackground(host));
		// Each bundle key becomes its own entry, with Byte values written as key=value. So a
		// message with two keys counts twice toward the screen.size() waits below.
		AppSecEngine.setCurrentHandler(new Handler(Looper.getMainLooper())
		{
			public void handleMessage(Message m)
			{
				for (String k : m.getData().keySet())
					screen.add(m.getData().get(k) instanceof Byte ? k + "=" + m.getData().getByte(k) : k);
			}
		});
		// each packet is sent on a timer of its own, which ends once the packet is sent
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		host.panel.pushAlarm(0);
		// The count must be exactly one, so the iterator on the next line yields the alarm just
		// pushed.
		assertTrue(host.pumpUntil(() -> RemoteComDataBase.NOTIF.size() == 1, 10000));
		RemoteComNotification alarm = RemoteComDataBase.NOTIF.keySet().iterator().next();
		AppSecEngine engine = AppSecEngine.getInstance();
		// Lets the alarm's own sending timers end first, so the timer check after the grab sees
		// only timers that outlived the grab session.
		assertTrue(host.pumpUntil(() -> timersSince(before).isEmpty(), 2000));

		// GRAB: check, found, transfer, info, then the images in chunks, each handed on when whole
		engine.startGrabProcessing(alarm);
		// Two show_grab entries, one per image handed on; the exact list on the next line also
		// rules out any other key.
		assertTrue(host.pumpUntil(() -> screen.size() == 2, 15000));
		assertEquals(Arrays.asList("show_grab", "show_grab"), screen);
		RemoteComPalIPData unit = RemoteComDataBase.PALIP[alarm.getPalIp()];
		assertEquals(2, unit.num_grabs);
		assertEquals(unit.grab2_size, unit.grab2.length);
		// FF D8 opens a JPEG and FF D9 closes one. So the first image starts whole, and the second
		// ends whole after its chunks were joined; grab2's length matching grab2_size shows it is
		// exactly the announced size.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, Arrays.copyOf(unit.grab1, 2));
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD9 }, Arrays.copyOfRange(unit.grab2, unit.grab2.length - 2, unit.grab2.length));
		// The engine drops its handler once the session has ended; the timer check after it then
		// shows no send timer is still running.
		assertTrue(host.pumpUntil(() -> engine.getPalIpComHandler() == null, 5000));
		assertTrue(host.pumpUntil(() -> timersSince(before).isEmpty(), 2000));

		// the same images through a link with a stray end flag and a chunk answered busy: the
		// flag is skipped, and after the busy chunk the session starts again from the find
		byte[] grab1 = unit.grab1, grab2 = unit.grab2;
		short unitPort = RemoteComDataBase.TCP_PORT;
		ServerSocket link = noisyLink(unitPort);
		// The engine now connects through the relay; the unit's own port is put back once the
		// retried grab has finished.
		RemoteComDataBase.TCP_PORT = (short) link.getLocalPort();
		screen.clear();
		engine.startGrabProcessing(alarm);
		// A longer wait than the first grab, since the busy answer makes the session go back to
		// the find step and fetch the images again.
		assertTrue(host.pumpUntil(() -> screen.size() == 2, 25000));
		assertArrayEquals(grab1, unit.grab1);
		assertArrayEquals(grab2, unit.grab2);
		assertTrue(host.pumpUntil(() -> engine.getPalIpComHandler() == null, 5000));
		RemoteComDataBase.TCP_PORT = unitPort;
		link.close();

		// VIDEO: check, found, init, start: the clip goes to the video view and is recorded,
		// until the unit stops it
		screen.clear();
		// While the clip runs, ALARM_CALL_VIDEO_REC arrives with the session still TRANSFERING, a
		// signaling handler made and VideoFragment set to record automatically. The unit's stop
		// then brings ALARM_CALL_STOP_VIDEO_REC, and the handler is dropped.
		engine.startVideoProcessing(alarm);
		assertTrue(got("ALARM_CALL_VIDEO_REC"));
		assertEquals(PalIpComHandler.palIpStates.TRANSFERING, engine.getPalIpComHandler().getPalIpState());
		assertNotNull(engine.getSignalingHandler());
		assertTrue(VideoFragment.auto_rec);
		assertTrue(got("ALARM_CALL_STOP_VIDEO_REC"));
		assertNull(engine.getPalIpComHandler());

		// an alarm the camera unit does not keep: "not found" (9), for snapshots and for clips
		engine.startGrabProcessing(unknownAlarm(alarm));
		assertTrue(got("messagePalipError=9"));
		engine.startVideoProcessing(unknownAlarm(alarm));
		assertTrue(got("MSG_VIDEO_NOTFOUND=9"));
		assertNull(engine.getPalIpComHandler());

		// the signaling loop runs on a timer of its own, the first the start makes, which ends
		// with the loop
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		engine.createSignalingHandler(TestHost.app());
		// The lowest serial number wins, compared as numbers: Timer-3 comes before Timer-12, which
		// string order would reverse. Collections.min throws NoSuchElementException when no new
		// timer exists, failing the test.
		Thread loop = Collections.min(timersSince(running), Comparator.comparing(t -> Integer.valueOf(t.getName().substring(6))));
		assertTrue(host.pumpUntil(() -> !loop.isAlive(), 2000));
	}
}
