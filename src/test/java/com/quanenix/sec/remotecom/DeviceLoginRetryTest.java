/*
 * Checks the device-login retry timing against a panel that accepts connections, counts the frames
 * sent on each and never replies. Each accepted connection gets its own counter in frames, in
 * order, so index 0 is the first link and index 1 a link opened after it. The retry timer runs on
 * the main looper, so the test advances Robolectric's clock in 5 s steps. The socket threads run
 * in real time, and waitForFrames polls until their counts catch up.
 */
package com.quanenix.sec.remotecom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.AppSecService;
import com.quanenix.sec.support.AppSecGlobals;
import com.selsalin.vedo.TestHost;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The service resends an unanswered device login every 5 s, three times in all, and then starts
 * the panel link over.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLoginRetryTest
{
	private ServerSocket panel;
	// frames received on each connection the panel took
	private final List<AtomicInteger> frames = new CopyOnWriteArrayList<AtomicInteger>();

	@After
	public void tearDown() throws Exception
	{
		AppSecEngine.getInstance().destroyRemoteComHandler(true);
		// Closing the server socket makes accept throw, which ends the accept thread.
		panel.close();
	}

	// A panel that reads and counts frames and never answers
	private void startMutePanel() throws Exception
	{
		panel = new ServerSocket(0);
		new Thread()
		{
			public void run()
			{
				try
				{
					while (true)
					{
						final Socket s = panel.accept();
						final AtomicInteger n = new AtomicInteger();
						frames.add(n);
						new Thread()
						{
							public void run()
							{
								try
								{
									InputStream in = s.getInputStream();
									int b;
									// Counts 0xF1 bytes. Frames escape their flags inside the
									// body, so each one marks the start of a frame.
									while ((b = in.read()) >= 0)
										if (b == 0xF1)
											n.incrementAndGet();
								}
								catch (Exception e)
								{
								}
							}
						}.start();
					}
				}
				catch (Exception e)
				{
				}
			}
		}.start();
	}

	private void waitForFrames(final int conn, final int n) throws Exception
	{
		PanelLink.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// True once connection conn exists and has sent at least n frames.
				return frames.size() > conn && frames.get(conn).get() >= n;
			}
		}, 10000);
	}

	@Test
	public void anUnansweredDeviceLoginIsResentTwiceThenTheLinkStartsOver() throws Exception
	{
		startMutePanel();
		new TestHost().pointUnitAt(panel.getLocalPort()).wifi(true);
		AppSecGlobals.appContext = TestHost.app();
		Robolectric.buildService(AppSecService.class).create();

		AppSecEngine.getInstance().createRemoteComHandler(false);
		// the link is up: the first device login
		waitForFrames(0, 1);
		for (int sent = 2; sent <= 3; sent++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			waitForFrames(0, sent);
		}
		// After two resends, the first link is still the only one.
		assertEquals(1, frames.size());

		// the third retry gives up on this link: a new one is made and logs in
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitForFrames(1, 1);
		// The first link got exactly the first login and two resends, three frames in all, before
		// a second connection opened.
		assertEquals(3, frames.get(0).get());
		assertEquals(2, frames.size());
	}
}
