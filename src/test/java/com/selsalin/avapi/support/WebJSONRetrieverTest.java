/*
 * Serves configuration JSON from a local HttpServer and runs WebJSONRetriever and
 * BridgeJSONRetriever against it. It checks what lands in RemoteComDataBase.webdata, webdata_alt
 * and bridgedata. setUp fakes a connected Wi-Fi network and binds the server on a random port. It
 * publishes that port through RemoteComDataBase.HTTP_PORT and the address through the serverIp
 * preference, then empties the shared maps. Each test swaps the served body by writing served[0],
 * which the handler reads on every request, so one server covers every case.
 */
package com.selsalin.avapi.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.support.AppSecGlobals;
import com.selsalin.ui.gui.UiUnitSettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The rules of reading the web and bridge configurations: any size, any log length, and the alternative configuration. */
@RunWith(RobolectricTestRunner.class)
public class WebJSONRetrieverTest
{
	/**
	 * Base body with three sections: app_config, a one-entry log and app_config_alternative, each
	 * config section an array of single-key objects.
	 */
	private static final String CONFIG = "{\"app_config\":[{\"desc\":[\"Web\"]},{\"link\":[\"/w\"]},{\"icon\":[\"66\"]}],"
			+ "\"log\":[{\"login\":\"pin\"}],\"app_config_alternative\":[{\"desc\":[\"Alt\"]},{\"link\":[\"/a\"]},{\"icon\":[\"67\"]}]}";

	/**
	 * A one-slot array, so the anonymous handler sees each new body the tests write into it.
	 */
	private final String[] served = { CONFIG };
	private HttpServer web;

	@Before
	public void setUp() throws Exception
	{
		Context ctx = RuntimeEnvironment.getApplication();
		AppSecGlobals.appContext = ctx;
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The panel's HTTP port is kept in a short
		for (int i = 0; web == null; i++)
		{
			try
			{
				// Ports are drawn from 20000 to 31999, all below the short maximum of 32767, so
				// the cast further down keeps the value.
				web = HttpServer.create(new InetSocketAddress("127.0.0.1", 20000 + new Random().nextInt(12000)), 0);
			}
			catch (BindException e)
			{
				// A taken port raises BindException and another random port is tried; with i
				// running 0 to 51, the 52nd failure is rethrown.
				if (i > 50)
					throw e;
			}
		}
		web.createContext("/app_cfg.json", new HttpHandler()
		{
			public void handle(HttpExchange ex) throws IOException
			{
				byte[] b = served[0].getBytes(StandardCharsets.UTF_8);
				// The declared length is the UTF-8 byte count, matching exactly what is written.
				ex.sendResponseHeaders(200, b.length);
				try (OutputStream out = ex.getResponseBody())
				{
					out.write(b);
				}
			}
		});
		web.start();
		// The port goes into this static and the address into the serverIp preference; these are
		// the retriever's only links to this server.
		RemoteComDataBase.HTTP_PORT = (short) web.getAddress().getPort();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(UiUnitSettings.serverIp, "127.0.0.1").commit();
		// The maps are static, so they are cleared to keep one test's results out of the next.
		RemoteComDataBase.webdata.clear();
		RemoteComDataBase.webdata_alt.clear();
	}

	@After
	public void tearDown()
	{
		web.stop(0);
	}

	/** A log of n entries, padded with blanks to at least the given size. */
	private static String log(String key, int n, int size)
	{
		// Example: log("log", 2, 0) gives "log":[{"login":"pin"},{"login":"pin"}]. With size 6000,
		// blanks are appended until the text reaches 6000 characters before the closing bracket,
		// so the body grows while the entry count stays the same.
		StringBuilder b = new StringBuilder("\"" + key + "\":[");
		for (int i = 0; i < n; i++)
			b.append(i == 0 ? "" : ",").append("{\"login\":\"pin\"}");
		while (b.length() < size)
			b.append(' ');
		return b.append("]").toString();
	}

	@Test
	public void configOfAnySizeAndLogLengthIsReadAndTheAlternativeOnlyWhenAsked() throws Exception
	{
		// With false only app_config is read and webdata_alt stays empty.
		new WebJSONRetriever(false).run();
		assertEquals("Web", RemoteComDataBase.webdata.get("desc").getString(0));
		assertTrue(RemoteComDataBase.webdata_alt.isEmpty());

		// With true, webdata_alt is filled from app_config_alternative.
		new WebJSONRetriever(true).run();
		assertEquals("Alt", RemoteComDataBase.webdata_alt.get("desc").getString(0));

		// The one-entry log is replaced by 11 entries, and all 11 must be kept.
		served[0] = CONFIG.replace("\"log\":[{\"login\":\"pin\"}]", log("log", 11, 0));
		new WebJSONRetriever(false).run();
		assertEquals(11, RemoteComDataBase.webdata.get("log").length());
		// One entry padded to 6000 characters checks that a large body is read whole, with the
		// count still 1.
		served[0] = CONFIG.replace("\"log\":[{\"login\":\"pin\"}]", log("log", 1, 6000));
		new WebJSONRetriever(false).run();
		assertEquals(1, RemoteComDataBase.webdata.get("log").length());
	}

	@Test
	public void bridgeConfigOfAnySizeKeepsItsWholeLog() throws Exception
	{
		// The bridge uses its own address and port preferences, pointed here at the same server.
		PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext).edit()
				.putString(UiUnitSettings.bridgeServerIp, "127.0.0.1")
				.putString(UiUnitSettings.bridgeServerPort, String.valueOf(web.getAddress().getPort())).commit();
		served[0] = "{\"domus_config\":[{\"desc\":[\"Domotica\"]}]," + log("domus_log", 11, 0) + "}";
		new BridgeJSONRetriever().run();
		assertEquals(11, RemoteComDataBase.bridgedata.get("domus_log").length());
		// Padded to 12000 characters, twice the web case.
		served[0] = "{\"domus_config\":[{\"desc\":[\"Domotica\"]}]," + log("domus_log", 1, 12000) + "}";
		new BridgeJSONRetriever().run();
		assertEquals(1, RemoteComDataBase.bridgedata.get("domus_log").length());
	}

	@Test
	public void unreachableBridgeFallsBackToTheAlternativeConfiguration() throws Exception
	{
		// Binding port 0 and closing at once leaves a port with nothing listening, so the bridge
		// connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext).edit()
				.putString(UiUnitSettings.bridgeServerIp, "127.0.0.1")
				.putString(UiUnitSettings.bridgeServerPort, String.valueOf(closed.getLocalPort())).commit();
		new BridgeJSONRetriever().run();
		// The alternative configuration is polled up to 100 times at 50 ms, about 5 s, rather than
		// read right after run().
		for (int i = 0; i < 100 && RemoteComDataBase.webdata_alt.isEmpty(); i++)
			Thread.sleep(50);
		// The failed bridge read leaves bridgedata empty, while the web alternative is loaded
		// instead.
		assertTrue(RemoteComDataBase.bridgedata.isEmpty());
		assertEquals("Alt", RemoteComDataBase.webdata_alt.get("desc").getString(0));
	}
}
