package com.selsalin.avapi.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.quanenix.sec.support.AppSecGlobals;
import com.selsalin.ui.gui.component.TabBridgeEvoViewActivity;
import com.selsalin.ui.gui.component.TabWebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.panel.PanelStandIn;

/**
 * Cookie capture of the timed form logins: a refused login keeps none, each login keeps the
 * cookie of its own host, and the cookies go only once both the panel and the bridge are logged
 * out.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpCommandTest
{
	private PanelStandIn panel;

	@After
	public void tearDown()
	{
		panel.stop();
	}

	@Test
	public void eachLoginKeepsTheCookieOfItsHostAndLogoutsClearThemTogether() throws Exception
	{
		panel = new PanelStandIn(0).start();
		AppSecGlobals.appContext = RuntimeEnvironment.getApplication();
		String web = "http://127.0.0.1:" + panel.getHttpPort();
		// Same port, different host name, so the two logins are kept as separate cookie hosts.
		String bridge = "http://localhost:" + panel.getHttpPort();

		// PIN 111111 is refused, so no web cookie is kept and first_login stays true.
		new HttpCommand(web, "/login.cgi", "pin", "pin", "111111", null, true, false).run();
		assertNull(AppSecGlobals.vedo_cookie);
		assertTrue(TabWebViewActivity.first_login);

		new HttpCommand(web, "/login.cgi", "pin", "pin", "123456", null, true, false).run();
		// The last constructor argument is true only for the bridge commands, whose cookie lands
		// in bridge_cookie rather than vedo_cookie.
		new HttpCommand(bridge, "/bridge/login.cgi", "pwd", "pwd", "2468", null, true, true).run();
		assertEquals("VEDOSID", AppSecGlobals.vedo_cookie.getName());
		assertEquals("BRIDGESID", AppSecGlobals.bridge_cookie.getName());
		assertFalse(TabWebViewActivity.first_login || TabBridgeEvoViewActivity.first_login);

		// The captured cookie values are copied into CookieManager so the logouts have platform
		// cookies to clear.
		CookieManager.getInstance().setCookie(web + "/", "VEDOSID=" + AppSecGlobals.vedo_cookie.getValue());
		CookieManager.getInstance().setCookie(bridge + "/", "BRIDGESID=" + AppSecGlobals.bridge_cookie.getValue());
		new HttpCommand(web, "/login.cgi", "logout", null, "1", null, false, false).run();
		assertNull(AppSecGlobals.vedo_cookie);
		// After the web logout only vedo_cookie is gone; the platform cookies remain while the
		// bridge is still logged in.
		assertTrue(CookieManager.getInstance().hasCookies());
		new HttpCommand(bridge, "/bridge/login.cgi", "logout", null, "1", null, false, true).run();
		assertNull(AppSecGlobals.bridge_cookie);
		// Once both sides are logged out, CookieManager holds no cookies at all.
		assertFalse(CookieManager.getInstance().hasCookies());
	}
}
