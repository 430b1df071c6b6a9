/*
 * Stand-in (not app code): the web servers of the stand-in panel and of the home-automation
 * bridge, one plain HTTP and one HTTPS server that both serve them. /app_cfg.json describes the
 * panel's tabs ("app_config", "log") and the bridge's ("domus_config", "domus_log"); the form
 * login of the panel (a user PIN) and of the bridge (its password) set a session cookie; pages
 * under /bridge are the bridge's, which also takes HTTP basic authentication (user "a", its
 * password) and asks for it when neither is given. What they show comes from the panel state.
 */
package standin.panel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;

class PanelWeb implements HttpHandler
{
	private static final String PANEL_COOKIE = "VEDOSID";
	private static final String BRIDGE_COOKIE = "BRIDGESID";

	private final PanelStandIn panel;
	private final HttpServer http;
	private final HttpsServer https;
	private final Set<String> sessions = new HashSet<>();

	PanelWeb(PanelStandIn panel, SSLContext ssl) throws IOException
	{
		this.panel = panel;
		http = (HttpServer) bind(false);
		https = (HttpsServer) bind(true);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { http, https })
		{
			s.createContext("/", this);
			s.start();
		}
	}

	int httpPort() { return http.getAddress().getPort(); }
	int httpsPort() { return https.getAddress().getPort(); }

	void stop()
	{
		http.stop(0);
		https.stop(0);
	}

	// The app keeps the panel's HTTP port in a short, so the port stays below 32768
	private static HttpServer bind(boolean tls) throws IOException
	{
		Random r = new Random();
		for (int i = 0; ; i++)
		{
			InetSocketAddress a = new InetSocketAddress(PanelStandIn.LOOPBACK, 20000 + r.nextInt(12000));
			try
			{
				return tls ? HttpsServer.create(a, 0) : HttpServer.create(a, 0);
			}
			catch (BindException e)
			{
				if (i > 100)
					throw e;
			}
		}
	}

	public void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		boolean bridge = path.startsWith("/bridge");
		PanelData.Web w = bridge ? panel.data.bridge : panel.data.web;
		String cookieName = bridge ? BRIDGE_COOKIE : PANEL_COOKIE;
		String sid = cookie(ex, cookieName);
		if (path.equals("/app_cfg.json"))
		{
			send(ex, 200, "application/json", appConfig().toString());
			return;
		}
		if (ex.getRequestMethod().equals("POST") && path.equals(w.link))
		{
			Map<String, String> form = form(ex.getRequestBody());
			synchronized (sessions)
			{
				if (form.containsKey(w.logout))
				{
					sessions.remove(cookieName + sid);
					sid = null;
				}
				else if (form.containsKey(w.login) && accepts(bridge, form.get(w.login)))
				{
					sid = UUID.randomUUID().toString();
					sessions.add(cookieName + sid);
					ex.getResponseHeaders().add("Set-Cookie", cookieName + "=" + sid + "; Path=/");
				}
			}
		}
		boolean logged;
		synchronized (sessions)
		{
			logged = sid != null && sessions.contains(cookieName + sid);
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (bridge && auth != null && auth.startsWith("Basic "))
			logged |= new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).equals("a:" + w.pwd);
		if (bridge && !logged)
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"bridge\"");
		send(ex, bridge && !logged ? 401 : 200, "text/html", logged ? page(bridge) : loginForm(w));
	}

	private boolean accepts(boolean bridge, String pwd)
	{
		if (bridge)
			return pwd.equals(panel.data.bridge.pwd);
		try
		{
			synchronized (panel.data)
			{
				return panel.userByPin(Integer.parseInt(pwd.trim())) >= 0;
			}
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	private JsonObject appConfig()
	{
		JsonObject root = new JsonObject();
		root.add("app_config", tabs(panel.data.web.tabs, true));
		root.add("log", loginSteps(panel.data.web));
		root.add("domus_config", tabs(panel.data.bridge.tabs, false));
		root.add("domus_log", loginSteps(panel.data.bridge));
		return root;
	}

	private static JsonArray tabs(List<PanelData.Tab> tabs, boolean withType)
	{
		JsonArray desc = new JsonArray(), link = new JsonArray(), icon = new JsonArray(), type = new JsonArray(),
				visible = new JsonArray();
		for (PanelData.Tab t : tabs)
		{
			desc.add(t.desc);
			link.add(t.link);
			icon.add(t.icon);
			type.add(t.type);
			visible.add(t.visible ? "1" : "0");
		}
		JsonArray a = new JsonArray();
		a.add(item("desc", desc));
		a.add(item("link", link));
		a.add(item("icon", icon));
		if (withType)
			a.add(item("type", type));
		a.add(item("visible", visible));
		return a;
	}

	private static JsonArray loginSteps(PanelData.Web w)
	{
		JsonArray a = new JsonArray();
		a.add(step("login", w.login));
		a.add(step("refresh", w.refresh));
		a.add(step("logout", w.logout));
		a.add(step("link", w.link));
		a.add(step("timer", String.valueOf(w.timer)));
		return a;
	}

	private static JsonObject item(String name, JsonArray values)
	{
		JsonObject o = new JsonObject();
		o.add(name, values);
		return o;
	}

	private static JsonObject step(String name, String value)
	{
		JsonObject o = new JsonObject();
		o.addProperty(name, value);
		return o;
	}

	private String page(boolean bridge)
	{
		StringBuilder b = new StringBuilder("<html><body><h1>").append(bridge ? "Domotica" : "Centrale").append("</h1><ul>");
		synchronized (panel.data)
		{
			if (!bridge)
				for (PanelData.Area a : panel.data.areas)
					b.append("<li>").append(a.desc).append(": ").append(a.alarm ? "allarme" : a.armed ? "inserita"
							: a.ready ? "disinserita" : "non pronta").append("</li>");
			for (PanelData.Output o : panel.data.outputs)
				b.append("<li>").append(o.desc).append(": ").append(o.on ? "on" : "off").append("</li>");
		}
		return b.append("</ul></body></html>").toString();
	}

	private static String loginForm(PanelData.Web w)
	{
		return "<html><body><form method=\"post\" action=\"" + w.link + "\"><input type=\"password\" name=\""
				+ w.login + "\"><input type=\"submit\"></form></body></html>";
	}

	private static String cookie(HttpExchange ex, String name)
	{
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers != null)
			for (String h : headers)
				for (String c : h.split(";"))
					if (c.trim().startsWith(name + "="))
						return c.trim().substring(name.length() + 1);
		return null;
	}

	private static Map<String, String> form(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) > 0; )
			b.write(buf, 0, n);
		Map<String, String> m = new HashMap<>();
		for (String pair : b.toString("ISO-8859-1").split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return m;
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException
	{
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(b);
		}
	}
}
