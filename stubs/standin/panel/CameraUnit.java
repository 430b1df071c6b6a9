/*
 * Stand-in (not app code): the PalIP camera units of the stand-in panel, the devices that keep
 * the snapshots and clips of each alarm. All of them answer on one port, each for the requests
 * that carry its number as agent id. They answer the GRAB (22) and VIDEO (26) exchanges of the
 * app's PalIpComHandler for the alarms in the panel's alarm log that name the unit: the snapshots
 * are JPEGs drawn when they are asked for, sent in chunks, one per acknowledgement. The clip
 * itself (a media stream) is not sent: the unit starts it, and stops it after the alarm's
 * clipSeconds.
 */
package standin.panel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;

class CameraUnit implements Runnable
{
	private static final int CHUNK = 900;

	private final PanelStandIn panel;
	private final ServerSocket server;

	CameraUnit(PanelStandIn panel) throws IOException
	{
		this.panel = panel;
		server = PanelStandIn.lowPortSocket();
		PanelStandIn.daemon(this);
	}

	int port() { return server.getLocalPort(); }

	void stop()
	{
		try
		{
			server.close();
		}
		catch (IOException e) { }
	}

	public void run()
	{
		while (!server.isClosed())
		{
			try
			{
				final Socket s = server.accept();
				PanelStandIn.daemon(new Runnable()
				{
					public void run()
					{
						session(s);
					}
				});
			}
			catch (IOException e) { }
		}
	}

	private void session(Socket s)
	{
		Timer clip = new Timer(true);
		try
		{
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			// Since DB version 26 an agent byte follows the sub command
			int off = panel.data.dbVersion >= 26 ? 1 : 0;
			List<byte[]> chunks = new ArrayList<>();
			int next = 0;
			byte pktId = 0;
			Frame f;
			while ((f = Frame.read(in)) != null)
			{
				byte[] p = f.payload();
				int sub = p.length > 0 ? p[0] : -1;
				int index = f.agentId();
				if (f.cmd() == 22 && (sub == 9 || sub == 6) && p.length >= 7 + off)
				{
					PanelData.LogEntry a = panel.findAlarm(index, PanelStandIn.u16(p, 1 + off), (int) PanelStandIn.u32(p, 3 + off));
					int n = a == null ? 0 : Math.min(a.images, 4);
					byte[] head = Arrays.copyOf(p, 7 + off);
					// CHECK is answered with FOUND (10), TRANSFER with INFO (7)
					head[0] = (byte) (sub == 9 ? 10 : 7);
					if (n == 0)
						f.reply(9, PanelStandIn.cat(head, new byte[9])).write(out);
					else if (sub == 9)
					{
						f.reply(0, PanelStandIn.cat(head, new byte[] { (byte) n })).write(out);
					}
					else
					{
						// Snapshots drawn now, announced with their sizes, then sent in chunks
						byte[] sizes = new byte[8];
						chunks.clear();
						next = 0;
						for (int i = 0; i < n; i++)
						{
							byte[] jpeg = snapshot(a, i);
							System.arraycopy(PanelStandIn.le16(jpeg.length), 0, sizes, i * 2, 2);
							for (int o = 0; o < jpeg.length; o += CHUNK)
							{
								byte[] part = Arrays.copyOfRange(jpeg, o, Math.min(jpeg.length, o + CHUNK));
								chunks.add(PanelStandIn.cat(new byte[] { 8 }, Arrays.copyOfRange(head, 1, 7 + off),
										new byte[] { (byte) (i + 1) }, PanelStandIn.le16(jpeg.length), PanelStandIn.le16(o),
										PanelStandIn.le16(part.length), part));
							}
						}
						f.reply(0, PanelStandIn.cat(head, new byte[] { (byte) n }, sizes)).write(out);
					}
				}
				else if (f.cmd() == 22 && (sub == 7 || sub == 8))
				{
					// The app acknowledged the sizes or a chunk: the next chunk, or the end
					if (next >= chunks.size())
						break;
					Frame.push(22, 0, 0x22, index, chunks.get(next++)).write(out);
				}
				else if (f.cmd() == 26 && (sub == 11 || sub == 13) && p.length >= 8)
				{
					PanelData.LogEntry a = panel.findAlarm(index, PanelStandIn.u16(p, 2), (int) PanelStandIn.u32(p, 4));
					byte[] r = Arrays.copyOf(p, 8);
					r[0] = (byte) (sub + 1);
					if (a == null || !a.video)
						f.reply(9, r).write(out);
					else
					{
						f.reply(0, r).write(out);
						if (sub == 13)
							clip.schedule(stop(out, r, index), a.clipSeconds * 1000L);
					}
				}
				else if (f.cmd() == 26 && sub == 15 && p.length >= 8)
				{
					clip.cancel();
					byte[] r = Arrays.copyOf(p, 8);
					r[0] = 16;
					f.reply(0, r).write(out);
				}
				else if (f.cmd() == 26 && sub == 16)
					break;
			}
		}
		catch (IOException e) { }
		clip.cancel();
		try
		{
			s.close();
		}
		catch (IOException e) { }
	}

	private static TimerTask stop(final OutputStream out, final byte[] start, final int index)
	{
		return new TimerTask()
		{
			public void run()
			{
				byte[] r = start.clone();
				r[0] = 16;
				try
				{
					Frame.push(26, 0, 0x22, index, r).write(out);
				}
				catch (IOException e) { }
			}
		};
	}

	/** Snapshot i of an alarm: a small JPEG in the colour of its number, marked by the alarm time. */
	private static byte[] snapshot(PanelData.LogEntry a, int i) throws IOException
	{
		System.setProperty("java.awt.headless", "true");
		BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color[] { Color.RED, Color.BLUE, Color.GREEN, Color.ORANGE }[i]);
		g.fillRect(0, 0, 160, 120);
		g.setColor(Color.WHITE);
		g.fillRect((int) (a.time % 120), 40 + 10 * i, 40, 30);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", b);
		return b.toByteArray();
	}
}
