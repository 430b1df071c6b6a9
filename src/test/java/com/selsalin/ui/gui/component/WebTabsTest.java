/*
 * Logs in with the device and user credentials and waits until the tab host has a "Clima" tab and
 * the link is at USER_LOGIN. It then visits three web tabs and checks two things for each: the URL
 * its WebView loaded, and what the panel's HTTP server returns for the cookies or credentials the
 * app gave. The helpers split the work: tab selects a tab and waits for TestHost to start its
 * activity, loaded waits for the WebView's first URL, and get fetches the page outside the
 * WebView. The bridge uses the panel's HTTP port but is reached as localhost, so CookieManager
 * keeps its cookies apart from the panel's on 127.0.0.1.
 */
package com.selsalin.ui.gui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabHost;

import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.RemoteComHandler;
import com.quanenix.sec.support.AppSecGlobals;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J13: after the device and user logins the panel's /app_cfg.json gives the web tabs; the panel
 * tab logs in with the user PIN and loads its page with the session cookie, the bridge tab
 * answers the bridge's HTTP authentication, the bridge's own tabs use its form login, and logging
 * out clears the cookies.
 */
@RunWith(RobolectricTestRunner.class)
public class WebTabsTest
{
	private final TestHost host = new TestHost();

	@After
	public void tearDown()
	{
		host.stop();
	}

	@Test
	public void webAndBridgeTabsLogInAndLoadTheirPages() throws Exception
	{
		// Set up by hand instead of with AppSessions.userOnMainScreen, so the bridge preferences
		// are written before launch.
		host.startPanel().pointUnitAtPanel().wifi(true);
		// The bridge is another host than the panel: the same stand-in, by name
		PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
				.putString(UiUnitSettings.bridgeServerIp, "localhost")
				.putString(UiUnitSettings.bridgeServerPort, String.valueOf(host.panel.getHttpPort()))
				.putString(UiUnitSettings.bridgePwd, "2468").commit();
		host.launch();
		assertNotNull(host.waitFor(AppSecUIMain.class, 30000));
		// The PIN dialog is told apart from other dialogs by its custom EditText view.
		assertTrue(host.pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return TestHost.dialog() instanceof AlertDialog && shadowOf((AlertDialog) TestHost.dialog()).getView() instanceof EditText;
			}
		}, 20000));
		AlertDialog pin = (AlertDialog) TestHost.dialog();
		((EditText) shadowOf(pin).getView()).setText("123456");
		pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The tab host is looked up in the view of the static HomeFragment instance.
		final TabHost tabs = (TabHost) HomeFragment.getInstance().getView().findViewById(android.R.id.tabhost);
		assertTrue(host.pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// The Clima spec shows that the configured tabs were added; USER_LOGIN shows that
				// the PIN was accepted.
				return shadowOf(tabs).getSpecByTag("Clima") != null && AppSecEngine.getInstance().getRemoteComHandler()
						.getRemoteComState() == RemoteComHandler.remoteComStates.USER_LOGIN;
			}
		}, 20000));

		String panelUrl = "http://127.0.0.1:" + host.panel.getHttpPort();
		String bridgeUrl = "http://localhost:" + host.panel.getHttpPort();
		WebView web = loaded(tab(tabs, "Centrale", TabWebViewActivity.class));
		assertEquals(panelUrl + "/index.html", shadowOf(web).getLastLoadedUrl());
		// The shadow WebView does not fetch pages, so the page is requested again with the
		// WebView's cookie to show that the server accepts the session.
		assertTrue(get(panelUrl + "/index.html", CookieManager.getInstance().getCookie(panelUrl), null).contains("<h1>Centrale"));

		WebView evo = loaded(tab(tabs, "Luci", TabBridgeEvoViewActivity.class));
		assertEquals(bridgeUrl + "/bridge/luci.html", shadowOf(evo).getLastLoadedUrl());
		assertTrue(get(bridgeUrl + "/bridge/luci.html", CookieManager.getInstance().getCookie(bridgeUrl), null).contains("<h1>Domotica"));

		assertEquals("refresh", RemoteComDataBase.refresh_cmd);
		assertEquals("refresh", RemoteComDataBase.bridge_refresh_cmd);

		WebView auth = loaded(tab(tabs, "Domotica", TabBridgeViewActivity.class));
		assertEquals(bridgeUrl + "/bridge/index.html", shadowOf(auth).getLastLoadedUrl());
		final String[] given = new String[1];
		// Calls the WebView client as the platform does when a server asks for HTTP
		// authentication; the handler records the credentials it proceeds with as user:pwd.
		shadowOf(auth).getWebViewClient().onReceivedHttpAuthRequest(auth, new HttpAuthHandler()
		{
			@Override
			public void proceed(String user, String pwd)
			{
				given[0] = user + ":" + pwd;
			}
		}, "localhost", "bridge");
		// The recorded credentials are sent as Basic auth to show that the bridge accepts them.
		assertTrue(get(bridgeUrl + "/bridge/index.html", null, given[0]).contains("<h1>Domotica"));

		// The panel cookie is kept before logout so it can be replayed afterwards.
		final String session = CookieManager.getInstance().getCookie(panelUrl);
		TabWebViewActivity.doLogout();
		TabBridgeEvoViewActivity.doLogout();
		// The test waits for CookieManager to have no cookies left, then checks that both static
		// copies are null as well.
		assertTrue(host.pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return !CookieManager.getInstance().hasCookies();
			}
		}, 10000));
		assertTrue(AppSecGlobals.vedo_cookie == null && AppSecGlobals.bridge_cookie == null);
		// Replaying the old cookie no longer yields a page with an h1 heading, so logout ended the
		// session on the server.
		assertFalse(get(panelUrl + "/index.html", session, null).contains("<h1>"));
	}

	// The user shows the tab: its activity starts from the tab's intent
	private Activity tab(TabHost tabs, final String desc, Class<? extends Activity> cls) throws Exception
	{
		// Selecting a tab only changes the shadow's index; TestHost.followTabs starts the activity
		// on a later step, so the test waits for the tag to appear in tabActivities.
		tabs.setCurrentTabByTag(desc);
		assertTrue(host.pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return host.tabActivities.containsKey(desc);
			}
		}, 10000));
		// The tag must map to an activity of the expected class before it is returned.
		assertTrue(cls.isInstance(host.tabActivities.get(desc).get()));
		return host.tabActivities.get(desc).get();
	}

	private WebView loaded(Activity tab) throws Exception
	{
		// The WebView is the first child of web_container, so the tab activity must have added it
		// there by the time it is created.
		final WebView web = (WebView) ((ViewGroup) tab.findViewById(R.id.web_container)).getChildAt(0);
		host.pumpUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return shadowOf(web).getLastLoadedUrl() != null;
			}
		}, 10000);
		return web;
	}

	// What the page is for a browser that sends these cookies or basic credentials
	private static String get(String url, String cookie, String basic) throws Exception
	{
		// A plain HttpURLConnection, so the result is what the server sends for exactly these
		// headers.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		if (basic != null)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)));
		// HttpURLConnection's getInputStream throws for a status of 400 or above, so the error
		// stream is read then, and a refused request returns its body instead of throwing.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream())
		{
			// The \A delimiter makes next() return the whole stream as one token; an empty body
			// makes next() throw NoSuchElementException.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}
}
