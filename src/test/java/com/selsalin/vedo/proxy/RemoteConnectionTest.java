package com.selsalin.vedo.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.support.AppSecGlobals;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.ui.gui.component.HomeFragment;
import com.selsalin.vedo.TestHost;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * J14: away from Wi-Fi the app reaches the unit's remote address; once the device is logged in
 * the two local proxies carry web and bridge traffic to it over TLS, trusting only servers whose
 * certificate the CA in the assets signed.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConnectionTest
{
	private final TestHost host = new TestHost();

	/**
	 * Stops the proxies first and then the host, after every test, so no proxy started here is
	 * still listening on 60000 or 60001 when the next test connects.
	 */
	@After
	public void tearDown()
	{
		AppSecGlobals.stopProxy();
		AppSecGlobals.stopProxyBridge();
		host.stop();
	}

	private static void remoteUnit(int webPort)
	{
		shadowOf((ConnectivityManager) TestHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
				.putString(UiUnitSettings.remserverIp, "127.0.0.1")
				.putString(UiUnitSettings.webServerPort, String.valueOf(webPort))
				.putBoolean(UiUnitSettings.webServerSSL, true)
				.commit();
	}

	@Test
	public void proxiesCarryWebAndBridgeTrafficToTheRemoteServer() throws Exception
	{
		// remoteUnit runs after the host set-up, so the mobile network it installs is the last
		// active network set before launch.
		host.startPanel().pointUnitAtPanel().wifi(true);
		remoteUnit(host.panel.getHttpsPort());
		// The remote server port is the panel's TLS port, while the bridge goes over SSL to the
		// same HTTPS port as the web server.
		PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
				.putString(UiUnitSettings.remServerPortSetting, String.valueOf(host.panel.getTlsPort()))
				.putString(UiUnitSettings.bridgeRemServerIp, "127.0.0.1")
				.putString(UiUnitSettings.bridgeRemServerPort, String.valueOf(host.panel.getHttpsPort()))
				.putBoolean(UiUnitSettings.bridgeServerSSL, true)
				.putString(UiUnitSettings.bridgePwd, "2468").commit();
		host.launch();
		assertNotNull(host.waitFor(AppSecUIMain.class, 30000));
		final TabHost tabs = (TabHost) HomeFragment.getInstance().getView().findViewById(android.R.id.tabhost);
		// Waits up to 20 s for a tab tagged Domotica; the link checks run only once it exists.
		assertTrue(host.pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return shadowOf(tabs).getSpecByTag("Domotica") != null;
			}
		}, 20000));
		// The tabs point at the local proxies in plain HTTP, not at the remote HTTPS ports.
		assertEquals("http://127.0.0.1:60000", link(tabs, "Centrale"));
		assertEquals("http://127.0.0.2:60001", link(tabs, "Domotica"));

		// A body containing the app_config key shows the web proxy reached the panel's HTTPS
		// server. The bridge request also carries a Basic authorization header.
		assertTrue(get("http://127.0.0.1:60000/app_cfg.json", null).contains("\"app_config\""));
		assertTrue(get("http://127.0.0.2:60001/bridge/index.html", "YToyNDY4").contains("<h1>Domotica"));
	}

	@Test
	public void serverNotSignedByTheBundledCaIsRefused() throws Exception
	{
		// Loads the server key and certificate from the untrusted.p12 test resource. No trust
		// managers are passed, as the server does not check client certificates, and port 0 lets
		// the system pick a free port.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(getClass().getResourceAsStream("untrusted.p12"), "untrusted".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "untrusted".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		final SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0);
		new Thread()
		{
			public void run()
			{
				// Accepts one connection. On an SSLSocket the first write starts the handshake, so
				// the reply is sent only if the handshake succeeds; a failed handshake ends in the
				// ignored exception.
				try (Socket s = server.accept())
				{
					s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nuntrusted".getBytes(StandardCharsets.US_ASCII));
				}
				catch (Exception e) { }
			}
		}.start();

		// Set directly, as this test launches no activity.
		AppSecGlobals.appContext = TestHost.app();
		remoteUnit(server.getLocalPort());
		Socket client = webProxyClient();
		client.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		// An IOException on read counts the same as end of stream, so a reset by the proxy passes
		// as well as a close. Any byte, such as the H of the untrusted server's reply, fails.
		int read;
		try
		{
			read = client.getInputStream().read();
		}
		catch (IOException reset)
		{
			read = -1;
		}
		assertEquals(-1, read);
		client.close();
		server.close();
	}

	@Test
	public void clientIsClosedWhenTheRemoteServerCannotBeReached() throws Exception
	{
		// Binding port 0 and closing at once yields a port number with nothing listening,
		// normally, so the proxy's connection to it fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		AppSecGlobals.appContext = TestHost.app();
		remoteUnit(closed.getLocalPort());
		// Unlike the previous test, a reset here throws out of read and fails the test; only an
		// orderly close passes.
		assertEquals(-1, webProxyClient().getInputStream().read());
	}

	/** A client of the web proxy, started for the remote unit. */
	private static Socket webProxyClient() throws Exception
	{
		// Retries the connection up to 100 times 50 ms apart, about 5 s in all, so the listener
		// may open after startProxy returns. If every try fails, client is still null and
		// setSoTimeout throws NullPointerException.
		AppSecGlobals.startProxy();
		Socket client = null;
		for (int i = 0; client == null && i < 100; i++)
		{
			try { client = new Socket("127.0.0.1", 60000); } catch (Exception e) { Thread.sleep(50); }
		}
		// A proxy that neither answers nor closes makes read throw after 10 s instead of hanging
		// the test.
		client.setSoTimeout(10000);
		return client;
	}

	private static String link(TabHost tabs, String desc)
	{
		// Reads the vedo_tab_link extra of the intent shown by the tab with this tag; a missing
		// tab gives a NullPointerException.
		return shadowOf(shadowOf(tabs).getSpecByTag(desc)).getContentAsIntent().getStringExtra("vedo_tab_link");
	}

	private static String get(String url, String basic) throws Exception
	{
		// Sends a plain GET with an optional Basic authorization value. The \A delimiter makes
		// next() return the whole body as one token. An error status makes getInputStream throw
		// and an empty body makes next() throw, so either fails the caller.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (basic != null)
			c.setRequestProperty("Authorization", "Basic " + basic);
		try (InputStream in = c.getInputStream())
		{
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}
}
