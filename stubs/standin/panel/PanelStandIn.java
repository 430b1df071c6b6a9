/*
 * Stand-in (not app code) for devices we don't have: the alarm panel that the app drives over its
 * own TCP protocol (plain, and TLS on the remote path), the panel's web server and the
 * home-automation bridge's web server (PanelWeb), and the PalIP camera units that keep the alarm
 * snapshots and clips (CameraUnit, all on one port, the panel's TCP_PORT parameter). Everything listens on 127.0.0.1. The panel's state is read from
 * panel.json beside this file (PanelData) and changes with the commands the app sends.
 *
 * Start: new PanelStandIn(port).start() (port 0 picks a free one), or
 * java standin.panel.PanelStandIn [port [data file]]; the ports in use are then getPort(),
 * getTlsPort(), getHttpPort(), getHttpsPort() and getCameraPort(). The TLS server certificate,
 * stubs/ca/panel-server.p12, is signed by the CA in src/main/assets/selsalin.2048.crt.
 */
package standin.panel;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PanelStandIn
{
	public static final File DATA_FILE = new File("stubs/standin/panel/panel.json");
	public static final File KEY_STORE = new File("stubs/ca/panel-server.p12");
	private static final char[] KEY_STORE_PWD = "standin".toCharArray();

	// Result codes (RemoteComErrors, RemoteComParams.SSS_*)
	static final int ERR_MALFORMED = 0xFF;
	static final int ERR_PARAM = 0x03;
	static final int ERR_DEVICE = 0x16;
	static final int ERR_USER = 0x08;
	static final int ERR_NOT_AUTHORISED = 0x0A;
	static final int ERR_UNKNOWN_CMD = 0x21;
	static final int RES_INS_BLOCKED = 0x02;
	static final int RES_UNKNOWN_INS = 0x15;
	static final int RES_NO_OUTPUT = 0x17;

	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	final PanelData data;
	private final int wantedPort;
	private ServerSocket server;
	private ServerSocket tlsServer;
	private PanelWeb web;
	private CameraUnit cameras;
	private final List<Session> sessions = new CopyOnWriteArrayList<>();
	// User token -> user index
	private final Map<Integer, Integer> tokens = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private volatile int alarmAcks;

	public PanelStandIn(int port) throws IOException
	{
		this(port, DATA_FILE);
	}

	public PanelStandIn(int port, File dataFile) throws IOException
	{
		wantedPort = port;
		try (InputStreamReader r = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8))
		{
			data = new Gson().fromJson(r, PanelData.class);
		}
	}

	public synchronized PanelStandIn start() throws Exception
	{
		SSLContext ssl = serverContext();
		server = new ServerSocket(wantedPort, 50, LOOPBACK);
		tlsServer = ssl.getServerSocketFactory().createServerSocket(0, 50, LOOPBACK);
		accept(server);
		accept(tlsServer);
		web = new PanelWeb(this, ssl);
		cameras = new CameraUnit(this);
		return this;
	}

	public synchronized void stop()
	{
		try
		{
			server.close();
			tlsServer.close();
		}
		catch (IOException e) { }
		for (Session s : sessions)
			s.close();
		web.stop();
		cameras.stop();
	}

	public int getPort() { return server.getLocalPort(); }
	public int getTlsPort() { return tlsServer.getLocalPort(); }
	public int getHttpPort() { return web.httpPort(); }
	public int getHttpsPort() { return web.httpsPort(); }
	public int getCameraPort() { return cameras.port(); }

	/**
	 * Raises alarm number index of panel.json again, now: its areas go in alarm, it joins the
	 * alarm log, and every device-logged connection gets the notification. Returns how many.
	 */
	public int pushAlarm(int index) throws IOException
	{
		PanelData.LogEntry a;
		synchronized (data)
		{
			PanelData.LogEntry t = data.alarms.get(index);
			a = t.copy(System.currentTimeMillis() / 1000);
			data.alarms.add(a);
			for (int area : a.areas)
			{
				data.areas.get(area - 1).alarm = true;
				data.areas.get(area - 1).alarmMemory = true;
			}
		}
		byte[] txt = a.msg.getBytes(Charset.forName("windows-1252"));
		txt = Arrays.copyOf(txt, Math.min(txt.length, 255));
		byte[] p = cat(new byte[] { 0 }, le32(areaMask(a.areas)), le16(a.persist),
				new byte[] { (byte) (a.palip > 0 ? 34 : 0), (byte) a.palip, (byte) a.cam, (byte) a.zoneAgent },
				le16(a.zone), new byte[] { (byte) a.event }, le32((int) a.time), new byte[] { (byte) txt.length }, txt);
		return pushAll(Frame.push(9, 0, 0, 0, p));
	}

	/**
	 * The app in slot from of panel.json calls this one: every device-logged connection gets the
	 * incoming-call notification (agent 54) with the caller's name, kept for a minute. Returns how many.
	 */
	public int pushAppCall(int from) throws IOException
	{
		byte[] txt;
		synchronized (data)
		{
			txt = data.apps.get(from).desc.getBytes(Charset.forName("windows-1252"));
		}
		byte[] p = cat(new byte[] { 0 }, le32(0), le16(60), new byte[] { 54, 0, 0, 0 }, le16(0), new byte[] { 0 },
				le32((int) (System.currentTimeMillis() / 1000)), new byte[] { (byte) txt.length }, txt);
		return pushAll(Frame.push(9, 0, 0, 0, p));
	}

	/** Users logged in: the tokens given and not yet logged out. */
	public int getUserTokens()
	{
		synchronized (data)
		{
			return tokens.size();
		}
	}

	/** Acknowledgements of alarm notifications received so far. */
	public int getAlarmAcks()
	{
		return alarmAcks;
	}

	public static void main(String[] args) throws Exception
	{
		PanelStandIn p = new PanelStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 1 ? new File(args[1]) : DATA_FILE).start();
		System.out.println("panel " + p.getPort() + " tls " + p.getTlsPort() + " http " + p.getHttpPort()
				+ " https " + p.getHttpsPort() + " camera units " + p.getCameraPort());
		new CountDownLatch(1).await();
	}

	// ------------------------------------------------------------------------------------------

	private SSLContext serverContext() throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE))
		{
			ks.load(in, KEY_STORE_PWD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEY_STORE_PWD);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private void accept(final ServerSocket ss)
	{
		daemon(new Runnable()
		{
			public void run()
			{
				while (!ss.isClosed())
				{
					try
					{
						Session s = new Session(ss.accept());
						sessions.add(s);
						daemon(s);
					}
					catch (IOException e) { }
				}
			}
		});
	}

	/** A server socket on a free port below 32768: the app keeps some ports in a short. */
	static ServerSocket lowPortSocket() throws IOException
	{
		Random r = new Random();
		for (int i = 0; ; i++)
		{
			try
			{
				return new ServerSocket(20000 + r.nextInt(12000), 50, LOOPBACK);
			}
			catch (BindException e)
			{
				if (i > 100)
					throw e;
			}
		}
	}

	static void daemon(Runnable r)
	{
		Thread t = new Thread(r, "standin-panel");
		t.setDaemon(true);
		t.start();
	}

	private int pushAll(Frame f) throws IOException
	{
		int n = 0;
		for (Session s : sessions)
		{
			if (s.devLogged)
			{
				f.write(s.out);
				n++;
			}
		}
		return n;
	}

	private class Session implements Runnable
	{
		final Socket socket;
		OutputStream out;
		volatile boolean devLogged;
		boolean closing;

		Session(Socket s)
		{
			socket = s;
		}

		public void run()
		{
			try
			{
				InputStream in = socket.getInputStream();
				out = socket.getOutputStream();
				Frame f;
				while (!closing && (f = Frame.read(in)) != null)
				{
					Frame r = handle(this, f);
					if (r != null)
						r.write(out);
				}
			}
			catch (IOException e) { }
			close();
		}

		void close()
		{
			sessions.remove(this);
			try
			{
				socket.close();
			}
			catch (IOException e) { }
		}
	}

	// ------------------------------------------------------------------------------------------
	// Panel protocol

	private Frame handle(Session s, Frame f) throws IOException
	{
		byte[] p = f.payload();
		synchronized (data)
		{
			switch (f.cmd())
			{
				case 2: return login(s, f, p);
				case 3: return logout(s, f);
				case 9:
					// Acknowledgement of a notification: nothing to answer
					if (p.length > 0 && p[0] == 2)
						alarmAcks++;
					return null;
			}
			if (!s.devLogged)
				return refuse(f, ERR_DEVICE);
			if (f.code() != data.devicePwd && !tokens.containsKey(f.code()))
				return refuse(f, ERR_NOT_AUTHORISED);
			switch (f.cmd())
			{
				case 6: return f.reply(0, cat(new byte[] { 0 }, le16(data.dbVersion)));
				case 10: return readParam(f, p);
				case 11: return writeParam(f, p);
				case 16:
					return f.reply(0, cat(new byte[] { p.length > 0 ? p[0] : 0 },
							le32((int) (System.currentTimeMillis() / 1000))));
				case 18: return realTimeParam(f, p);
				case 19: return realTimeCommand(f, p);
				default: return f.reply(ERR_UNKNOWN_CMD, p);
			}
		}
	}

	/** An error answer shaped so that the app's packet class still decodes it. */
	private static Frame refuse(Frame f, int err)
	{
		byte[] p = f.payload();
		byte[] r;
		switch (f.cmd())
		{
			case 2:
				r = new byte[12];
				r[0] = p.length > 4 ? p[4] : 0;
				break;
			case 18:
				r = Arrays.copyOf(p, 8);
				r[6] = 0;
				r[7] = 0;
				break;
			case 19:
				r = rtAnswer(p, 0);
				break;
			default:
				r = Arrays.copyOf(p, Math.max(p.length, 8));
		}
		return f.reply(err, r);
	}

	private Frame login(Session s, Frame f, byte[] p)
	{
		if (p.length < 5)
			return refuse(f, ERR_MALFORMED);
		if (p[4] == 0)
		{
			s.devLogged = f.agentId() == data.deviceId && u16(p, 0) == data.devicePwd;
			return f.reply(s.devLogged ? 0 : ERR_DEVICE, new byte[] { 0 });
		}
		if (!s.devLogged)
			return refuse(f, ERR_DEVICE);
		int u = userByPin((int) u32(p, 0));
		if (u >= 0)
		{
			PanelData.User user = data.users.get(u);
			int token;
			do
			{
				token = 1 + random.nextInt(0xFFFF);
			} while (tokens.containsKey(token) || token == data.devicePwd);
			tokens.put(token, u);
			byte[] flags = new byte[8];
			for (int i = 0; i < 8 && i < user.flags.length; i++)
				flags[i] = (byte) user.flags[i];
			return f.reply(0, cat(new byte[] { 1 }, le16(token), flags, new byte[] { 2 }, le16(authorised(u))));
		}
		return refuse(f, ERR_USER);
	}

	private Frame logout(Session s, Frame f)
	{
		if (tokens.remove(f.code()) != null)
			return f.reply(0, new byte[0]);
		if (s.devLogged && f.code() == data.devicePwd)
		{
			s.closing = true;
			return f.reply(0, new byte[0]);
		}
		return f.reply(ERR_NOT_AUTHORISED, new byte[0]);
	}

	private Frame readParam(Frame f, byte[] p)
	{
		if (p.length < 8)
			return refuse(f, ERR_MALFORMED);
		int tab = p[0] & 0xFF, row = u16(p, 2), par = p[4] & 0xFF;
		if (tab == 0x24 && par == 0x14)
		{
			// Camera info: camera at 6, info type at 8, value from 12
			if (p.length < 12 || row >= data.palip.size())
				return f.reply(ERR_PARAM, Arrays.copyOf(p, 12));
			byte[] v = cameraInfo(data.palip.get(row), p[6] & 0xFF, p[8] & 0xFF);
			return f.reply(0, cat(Arrays.copyOf(p, 10), le16(v.length), v));
		}
		byte[] v = paramValue(tab, row, par, (p[5] & 0xFF) == 0xA0);
		if (v == null)
			return f.reply(ERR_PARAM, Arrays.copyOf(p, 8));
		return f.reply(0, cat(Arrays.copyOf(p, 6), le16(v.length), v));
	}

	private byte[] paramValue(int tab, int row, int par, boolean count)
	{
		switch (tab)
		{
			case 0x01: return count ? le16(data.areas.size()) : row < data.areas.size() ? str(data.areas.get(row).desc, 16) : null;
			case 0x1A: return count ? le16(data.outputs.size()) : row < data.outputs.size() ? str(data.outputs.get(row).desc, 16) : null;
			case 0x27: return count ? le16(data.radio.size()) : row < data.radio.size() ? str(data.radio.get(row).desc, 16) : null;
			case 0x0E: return count ? le16(data.scenes.size()) : row < data.scenes.size() ? str(data.scenes.get(row).desc, 16) : null;
			case 0x06:
				if (count) return le16(data.users.size());
				if (par == 0x01) return le32(row < data.users.size() ? row + 1 : -1);
				return row < data.users.size() ? str(data.users.get(row).desc, 16) : null;
			case 0x0F:
				if (count) return le16(data.proxKeys.size());
				if (row >= data.proxKeys.size()) return null;
				PanelData.ProxKey k = data.proxKeys.get(row);
				switch (par)
				{
					case 0x00: return str(k.desc, 16);
					case 0x02: return le16(k.user);
					case 0x03: return new byte[] { (byte) k.status };
					case 0x04: return new byte[] { (byte) k.color };
				}
				return null;
			case 0x17:
				if (par == 0x06) return le16(getHttpPort());
				if (par == 0x09) return le16(getCameraPort());
				return null;
			case 0x24:
				if (row >= data.palip.size())
					return par == 0x0A ? new byte[] { 0 } : null;
				PanelData.CameraUnitData c = data.palip.get(row);
				switch (par)
				{
					case 0x0A: return new byte[] { (byte) c.state };
					case 0x01: return ip(c.ip);
					case 0x0C: return cat(c.vip.getBytes(StandardCharsets.ISO_8859_1), new byte[] { 0 });
					// The cameras present, one bit each
					case 0x05: return new byte[] { (byte) ((1 << c.cams.size()) - 1) };
					case 0x16: return new byte[] { (byte) c.fps };
				}
				return null;
			case 0x2A:
				int key = par >= 0x0C && par <= 0x0F ? par - 0x0C : par >= 0x17 && par <= 0x1A ? par - 0x17 + 4 : -1;
				if (key >= 0)
				{
					// -1 is a key with nothing assigned
					if (key >= data.keys.size()) return le16(-1);
					return le16(data.keys.get(key).type | (data.keys.get(key).opt << 4));
				}
				switch (par)
				{
					case 0x00: return row < 8 ? str(row < data.apps.size() ? data.apps.get(row).desc : "", 16) : null;
					case 0x10: return data.appVip.isEmpty() ? null : cat(data.appVip.getBytes(StandardCharsets.ISO_8859_1), new byte[] { 0 });
					case 0x12: return le32(data.appTimeout);
					case 0x16: return new byte[] { (byte) (data.norma ? 0 : 1) };
					case 0x1B: return le32(data.profileId);
					case 0x1C: return str(data.bundleId, 32);
					case 0x1D: return str(data.devToken, 256);
				}
				return null;
		}
		return null;
	}

	private byte[] cameraInfo(PanelData.CameraUnitData unit, int cam, int type)
	{
		// Cameras past the list are blank
		PanelData.Camera c = cam < unit.cams.size() ? unit.cams.get(cam) : new PanelData.Camera();
		switch (type)
		{
			case 0: return str(c.desc, 16);
			// The camera's area as its bit (none for area 0), as the app masks it with the user's areas
			case 1:
				int area = c.area > 0 ? 1 << (c.area - 1) : 0;
				return data.areas.size() > 8 ? le16(area) : new byte[] { (byte) area };
			case 2: return str(c.user, 16);
			case 3: return str(c.pwd, 16);
			case 4: return str(c.host, 32);
			case 5: return str(c.stream1, 32);
			case 6: return str(c.stream2, 32);
			default: return le16(c.rtsp);
		}
	}

	private Frame writeParam(Frame f, byte[] p)
	{
		if (p.length < 8 || p.length < 8 + u16(p, 6))
			return refuse(f, ERR_MALFORMED);
		int tab = p[0] & 0xFF, row = u16(p, 2), par = p[4] & 0xFF;
		byte[] v = Arrays.copyOfRange(p, 8, 8 + u16(p, 6));
		if (tab == 0x0F && par == 0x02 && row < data.proxKeys.size() && v.length >= 2)
		{
			data.proxKeys.get(row).user = u16(v, 0);
			data.keyChanges++;
		}
		else if (tab == 0x2A && par == 0x1D)
			data.devToken = text(v);
		else if (tab == 0x2A && par == 0x1C)
			data.bundleId = text(v);
		else if (tab == 0x2A && par == 0x1B && v.length >= 4)
			data.profileId = (int) u32(v, 0);
		else
			return f.reply(ERR_PARAM, Arrays.copyOf(p, 8));
		return f.reply(0, p);
	}

	private Frame realTimeParam(Frame f, byte[] p)
	{
		if (p.length < 8)
			return refuse(f, ERR_MALFORMED);
		int type = p[0] & 0xFF, row = u16(p, 2), opt = u16(p, 4);
		byte[] pars = null;
		switch (type)
		{
			case 0x0C:
				Integer user = tokens.get(f.code());
				if (user == null)
					return refuse(f, ERR_NOT_AUTHORISED);
				pars = le16(user + 1);
				break;
			case 0x01:
			{
				int n = data.areas.size(), nb = data.dbVersion >= 26 ? 4 : 2;
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				b.write(le16(n), 0, 2);
				b.write(new byte[] { 0, 0, (byte) (n * nb) }, 0, 3);
				for (PanelData.Area a : data.areas)
					b.write(le32(a.status()), 0, nb);
				pars = b.toByteArray();
				break;
			}
			case 0x02:
				if (opt == 0x6000)
					pars = outputList(row, p.length >= 10 ? u16(p, 8) : 0, p.length >= 12 && p[10] > 0 ? p[11] : (byte) 0xFF);
				else if (row < outputCount())
					pars = new byte[] { outputState(row) };
				break;
			case 0x0A:
				if (opt == 0x6000)
				{
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					b.write(new byte[] { 4, 0, 0, 0, 8 }, 0, 5);
					for (int i = 0; i < 4; i++)
						b.write(cameraStatus(i), 0, 2);
					pars = b.toByteArray();
				}
				else
					pars = cameraStatus(row);
				break;
			case 0x0F:
				if (opt == 0x6001 && p.length >= 19)
				{
					// An app gives its address (at 15..18, its device id at 13) and gets them all
					int slot = p[13] & 0xFF;
					if (slot < 8)
					{
						while (data.apps.size() <= slot)
							data.apps.add(new PanelData.App());
						data.apps.get(slot).ip = (p[15] & 0xFF) + "." + (p[16] & 0xFF) + "." + (p[17] & 0xFF) + "." + (p[18] & 0xFF);
					}
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					b.write(new byte[] { 8, 0, 0, 7 }, 0, 4);
					b.write(p, 12, 7);
					b.write(0x20);
					for (int i = 0; i < 8; i++)
						b.write(ip(i < data.apps.size() ? data.apps.get(i).ip : ""), 0, 4);
					pars = b.toByteArray();
				}
				else if (opt == 0xC002 && p.length >= 13)
				{
					// A call to another app: available when that app has given its address
					int slot = p[12] & 0xFF;
					boolean known = slot < data.apps.size() && u32(ip(data.apps.get(slot).ip), 0) != 0;
					pars = cat(Arrays.copyOfRange(p, 9, 13), new byte[] { (byte) (known ? 0x10 : 0) });
				}
				break;
			case 0x08:
				if (row == 6) pars = new byte[] { (byte) data.userChanges };
				else if (row == 15) pars = new byte[] { (byte) data.keyChanges };
				break;
			case 0x06:
				if (p.length >= 14)
					pars = logEntry(u16(p, 9), p[12], p[13]);
				break;
		}
		if (pars == null)
			return f.reply(ERR_PARAM, refuse(f, 0).payload());
		byte[] head = Arrays.copyOf(p, 8);
		head[6] = (byte) pars.length;
		head[7] = (byte) (pars.length >> 8);
		return f.reply(0, cat(head, pars));
	}

	private int outputCount()
	{
		return data.outputs.size() + data.radio.size();
	}

	private byte outputState(int i)
	{
		PanelData.Output o = i < data.outputs.size() ? data.outputs.get(i) : data.radio.get(i - data.outputs.size());
		return (byte) (o.on ? 0x01 : 0x00);
	}

	/** Outputs from start: one byte each (mask FF), or one bit each, 0 when present (mask 02). */
	private byte[] outputList(int start, int rows, byte mask)
	{
		int n = Math.max(0, Math.min(rows, outputCount() - start));
		byte[] d;
		if (mask == 0x02)
		{
			d = new byte[(n + 7) / 8];
			for (int i = n; i < d.length * 8; i++)
				d[i / 8] |= (byte) (1 << (i % 8));
		}
		else
		{
			mask = (byte) 0xFF;
			d = new byte[n];
			for (int i = 0; i < n; i++)
				d[i] = outputState(start + i);
		}
		return cat(le16(n), new byte[] { 1, mask, 0, (byte) d.length }, d);
	}

	private byte[] cameraStatus(int palip)
	{
		if (palip >= data.palip.size() || data.palip.get(palip).state != 1)
			return new byte[] { palip < data.palip.size() ? (byte) 0x04 : 0, 0 };
		// one bit a faulty camera, as the app's camera list reads it
		int faults = 0;
		for (int i = 0; i < data.palip.get(palip).cams.size(); i++)
			faults |= data.palip.get(palip).cams.get(i).fault ? 1 << i : 0;
		return new byte[] { 0, (byte) faults };
	}

	/**
	 * One log entry: ids count from 1, oldest first. Direction 0 asks for the newest, 0xFF for the
	 * one before id and 1 for the one after it; id 0xFFFF answers when there is none.
	 */
	private byte[] logEntry(int id, byte dir, byte search)
	{
		boolean alarms = (search & 0x08) != 0;
		List<PanelData.LogEntry> list = alarms ? data.alarms : data.events;
		int idx = dir == 0 ? list.size() - 1 : dir == (byte) 0xFF ? id - 2 : id;
		byte[] where = { (byte) (alarms ? 8 : 1), dir, search };
		if (idx < 0 || idx >= list.size())
			return cat(le16(0xFFFF), where, le32(0), le16(0));
		PanelData.LogEntry e = list.get(idx);
		byte[] txt = (e.msg + "  " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(e.time * 1000)))
				.getBytes(StandardCharsets.ISO_8859_1);
		return cat(le16(idx + 1), where, le32((int) e.time), le16(txt.length), txt);
	}

	private static byte[] rtAnswer(byte[] p, int res)
	{
		byte[] r = new byte[6];
		r[0] = (byte) res;
		System.arraycopy(p, 0, r, 1, Math.min(4, p.length));
		return r;
	}

	private Frame realTimeCommand(Frame f, byte[] p)
	{
		Integer user = tokens.get(f.code());
		if (user == null || p.length < 5)
			return refuse(f, ERR_NOT_AUTHORISED);
		return f.reply(0, rtAnswer(p, execute(user, p[0], u16(p, 1), p[3] == 0x04)));
	}

	/** Runs a real-time command for a user; the result code of the answer. */
	private int execute(int u, int type, int sub, boolean forced)
	{
		PanelData.User user = data.users.get(u);
		int auth = authorised(u);
		if (type == 2)
		{
			int target;
			String what;
			if (sub == 0x100)
			{
				target = auth;
				what = "Inserimento totale";
			}
			else if (sub == 0x101)
			{
				target = 0;
				what = "Disinserimento";
			}
			else if (sub >= 1 && sub <= data.scenes.size())
			{
				target = areaMask(data.scenes.get(sub - 1).areas) & auth;
				what = "Scenario " + data.scenes.get(sub - 1).desc;
			}
			else
				return RES_UNKNOWN_INS;
			for (int i = 0; i < data.areas.size(); i++)
			{
				PanelData.Area a = data.areas.get(i);
				if ((target & (1 << i)) != 0 && !a.armed && !a.ready && !forced)
					return RES_INS_BLOCKED;
			}
			int stopped = 0;
			for (int i = 0; i < data.areas.size(); i++)
			{
				PanelData.Area a = data.areas.get(i);
				if ((auth & (1 << i)) == 0)
					continue;
				a.armed = (target & (1 << i)) != 0;
				if (!a.armed && a.alarm)
				{
					a.alarm = false;
					stopped |= 1 << i;
				}
			}
			logEvent(what + " - " + user.desc);
			if (stopped != 0)
			{
				try
				{
					pushAll(Frame.push(9, 0, 0, 0, cat(new byte[] { 1 }, le32(stopped))));
				}
				catch (IOException e) { }
			}
			return 0;
		}
		if (type >= 6 && type <= 8)
		{
			if (sub < 1 || sub > outputCount())
				return RES_NO_OUTPUT;
			PanelData.Output o = sub <= data.outputs.size() ? data.outputs.get(sub - 1) : data.radio.get(sub - 1 - data.outputs.size());
			o.on = type == 6 || (type == 8 && !o.on);
			logEvent("Uscita " + o.desc + (o.on ? " attivata" : " disattivata") + " - " + user.desc);
			return 0;
		}
		if (type == 4 && sub == 4)
		{
			for (int i = 0; i < data.areas.size(); i++)
				if ((auth & (1 << i)) != 0)
					data.areas.get(i).alarmMemory = false;
			logEvent("Reset allarmi - " + user.desc);
			return 0;
		}
		return ERR_UNKNOWN_CMD;
	}

	private void logEvent(String msg)
	{
		PanelData.LogEntry e = new PanelData.LogEntry();
		e.msg = msg;
		e.time = System.currentTimeMillis() / 1000;
		data.events.add(e);
	}

	/** Areas a user may act on, one bit each. */
	int authorised(int u)
	{
		List<Integer> areas = data.users.get(u).areas;
		return areas.isEmpty() ? (1 << data.areas.size()) - 1 : areaMask(areas);
	}

	/** The user whose PIN this is, or -1. */
	int userByPin(int pin)
	{
		for (int u = 0; u < data.users.size(); u++)
			if (data.users.get(u).pin == pin)
				return u;
		return -1;
	}

	/** The alarm whose snapshots and clip a camera unit keeps, or null. */
	PanelData.LogEntry findAlarm(int palip, int zone, int time)
	{
		synchronized (data)
		{
			for (PanelData.LogEntry a : data.alarms)
				if (a.palip == palip + 1 && a.zone == zone && (int) a.time == time)
					return a;
		}
		return null;
	}

	// ------------------------------------------------------------------------------------------
	// Little-endian fields and strings

	static int areaMask(List<Integer> areas)
	{
		int m = 0;
		for (int a : areas)
			m |= 1 << (a - 1);
		return m;
	}

	static int u16(byte[] b, int off)
	{
		return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
	}

	static long u32(byte[] b, int off)
	{
		return (u16(b, off) | ((long) u16(b, off + 2) << 16));
	}

	static byte[] le16(int v)
	{
		return new byte[] { (byte) v, (byte) (v >> 8) };
	}

	static byte[] le32(int v)
	{
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	/** Text in ISO-8859-1, padded with NULs to at least len bytes. */
	static byte[] str(String s, int len)
	{
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		return Arrays.copyOf(b, Math.max(b.length, len));
	}

	static String text(byte[] b)
	{
		return new String(b, StandardCharsets.ISO_8859_1).replace("\u0000", "").trim();
	}

	/** Dotted IPv4 text as 4 bytes; 0.0.0.0 when empty. */
	static byte[] ip(String s)
	{
		byte[] b = new byte[4];
		String[] parts = s.split("\\.");
		for (int i = 0; i < 4 && parts.length == 4; i++)
			b[i] = (byte) Integer.parseInt(parts[i]);
		return b;
	}

	static byte[] cat(byte[]... parts)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] part : parts)
			b.write(part, 0, part.length);
		return b.toByteArray();
	}
}
