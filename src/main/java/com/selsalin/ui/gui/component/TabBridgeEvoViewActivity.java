/*
 * Hosts a bridge web page in a WebView tab, logging in before the first load. On a first login,
 * onCreate reads bridge commands from the "domus_log" entries of the shared bridgedata map and
 * schedules a repeating HttpCommand on a static Timer, passing this activity as its callback;
 * without a link command it loads the page directly. startCookieTask runs WebViewTask, which
 * copies the bridge session cookie into the WebView's CookieManager and then loads the page. The
 * static myurl, nettask and first_login are shared by every instance and by the static doLogout.
 */
package com.selsalin.ui.gui.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.selsalin.avapi.support.HttpCommand;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.vedo.R;
import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.support.AppSecGlobals;

import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Besides the lifecycle, implements the tab callbacks for icon text, cookie hand-off and WebView
 * teardown.
 */
@SuppressLint("SetJavaScriptEnabled")
public class TabBridgeEvoViewActivity extends Activity implements TabWebInterface {

	public static final String INTENT_TAB_LINK = "vedo_tab_link";
	public static final String INTENT_TAB_OBJ = "vedo_tab_obj";
	public static final String INTENT_TAB_ICO = "vedo_tab_icon";
	public static final String INTENT_TAB_NUM = "vedo_tab_num";
	public static final String INTENT_TAB_VIS = "vedo_tab_visibility";
	/**
	 * Static so doLogout can reach it; each onCreate with extras overwrites it.
	 */
	private static String myurl = null;
	/**
	 * A single timer for all instances; it is cancelled before any new task is scheduled on it.
	 */
	private static Timer nettask = null;
	/**
	 * Stays true until a page finishes loading after login, or is set back by doLogout when no
	 * timer exists.
	 */
	public static boolean first_login = true;

	private FrameLayout webContainer = null;
	private WebView webView = null;
	private String myobj = null;
	private String icon = null;
	private int act_num = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] TabBridgeEvoViewActivity onCreate - first_login needed: "+first_login);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_web_container);

		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		// Without extras, myobj stays null and myurl keeps the value an earlier instance set.
		if (extras != null) {
			myurl = extras.getString(INTENT_TAB_LINK);
			myobj = extras.getString(INTENT_TAB_OBJ);
			icon = extras.getString(INTENT_TAB_ICO);
			act_num = extras.getInt(INTENT_TAB_NUM);
			// Registers this tab in the home fragment's array at its number, which must be a valid
			// index there.
			HomeFragment.getInstance().tabActivity[act_num] = this;
		}

		webView = new WebView(AppSecUIMain.mContext);
		webContainer = (FrameLayout) findViewById(R.id.web_container);
		webContainer.addView(webView);

        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		webView.setWebViewClient(new WebViewClient(){

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.w(AppSecGlobals.TAG, "[WEB] ERROR LOADING WEB PAGE for "+failingUrl+" - "+description);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.i(AppSecGlobals.TAG, "[WEB] GET BRIDGE COOKIE of "+url+" - hasCookie:"+CookieManager.getInstance().hasCookies());
				String cookie = CookieManager.getInstance().getCookie(url);
				Log.i(AppSecGlobals.TAG, "[WEB] BRIDGE COOKIE is "+(cookie != null ? "set" : "null"));

                // While logging in, the first finished load triggers one load of myurl+myobj;
                // clearing the flag stops later loads from doing it again.
                if (first_login) {
                    String link = myurl + myobj;
                    webView.loadUrl(link);
                    first_login = false;
                }
			}
			
		});

		// Once logged in, later instances skip the command parsing and the timer.
		if (!first_login)
		    loadPage();
		else {
			// The lock on bridgedata is held through parsing and scheduling.
			synchronized (RemoteComDataBase.bridgedata) {
				JSONArray jarray = RemoteComDataBase.bridgedata.get("domus_log");
				if (jarray!=null) {
					// each entry sets only the first bridge command it contains
					for (int i = 0; i<10; i++) {
						// getJSONObject throws past the array's end and getString throws on a
						// missing key, so each try falls through to the next key; an entry
						// {"timer":"30"} skips the first four tries and sets bridge_timer_login to
						// 30.
						try {
						    RemoteComDataBase.bridge_login_cmd = jarray.getJSONObject(i).getString("login");
							RemoteComDataBase.bridge_refresh_cmd = jarray.getJSONObject(i).getString("login");
							continue;
						} catch (JSONException e) {
						}
						try {
							RemoteComDataBase.bridge_logout_cmd = jarray.getJSONObject(i).getString("logout");
							continue;
						} catch (JSONException e) {
						}
						try {
							RemoteComDataBase.bridge_refresh_cmd = jarray.getJSONObject(i).getString("refresh");
							continue;
						} catch (JSONException e) {
						}
						try {
							RemoteComDataBase.bridge_link_cmd = jarray.getJSONObject(i).getString("link");
							continue;
						} catch (JSONException e) {
						}
						try {
							String timer = jarray.getJSONObject(i).getString("timer");
							RemoteComDataBase.bridge_timer_login = Long.valueOf(timer);
							continue;
						} catch (JSONException e) {
						}
						try {
						    RemoteComDataBase.bridge_active_cmd = jarray.getJSONObject(i).getString("active");
						} catch (JSONException e) {
						}
					}
				}
				// An empty link command means no bridge login, so the page loads at once.
				if (!RemoteComDataBase.bridge_link_cmd.equals("")) {
					try {
						Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] Scheduling task for bridge login every " + RemoteComDataBase.bridge_timer_login + "sec");
						// Cancels a previous timer so only one login task repeats.
						if (nettask != null) {
							nettask.cancel();
							nettask.purge();
							nettask = null;
						}
						nettask = new Timer();
						// Runs at once (delay 0), then every bridge_timer_login seconds: a timer
						// of 30 gives a period of 30000 ms.
						nettask.schedule(new HttpCommand(myurl, RemoteComDataBase.bridge_link_cmd,
								RemoteComDataBase.bridge_login_cmd, RemoteComDataBase.bridge_refresh_cmd,
								UiUnitSettings.getBridgePwd(), this, true, true),
								0, 1000 * RemoteComDataBase.bridge_timer_login.longValue());
					} catch (Exception e) {
						// Any failure while scheduling falls back to loading the page without
						// login; the timer's thread ends and a logout has nothing to close.
						nettask.cancel();
						nettask = null;
						loadPage();
					}
				} else {
					loadPage();
				}
			}
		}
	}
	
	/**
	 * With no timer it only resets first_login, so the next onCreate logs in again; otherwise it
	 * cancels the repeating login and runs the logout command once on a new timer with no
	 * callback. That timer stays in nettask, so a later call sends the logout again.
	 */
	public static void doLogout() {
		if (nettask == null)
			first_login = true;
		else {
			nettask.cancel();
			nettask.purge();
			nettask = new Timer();
			nettask.schedule(new HttpCommand(myurl, RemoteComDataBase.bridge_link_cmd, RemoteComDataBase.bridge_logout_cmd, null,
					"1", null, false, true), 0);
		}
	}

	/**
	 * Does nothing once onDestroyWebView has nulled webView.
	 */
	public void loadPage() {
		String link = myurl + myobj;
		Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] LOAD PAGE:" + link);
		if (webView!=null)
		    webView.loadUrl(link);
	}

	@Override
	public String getIconTxt() {
		return this.icon;
	}
	
	@Override
	public void onResume() {
		Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] TabBridgeEvoViewActivity onResume");
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] TabBridgeEvoViewActivity onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] TabBridgeEvoViewActivity onStop");
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] TabBridgeEvoViewActivity onDestroy");
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back presses go to the parent activity hosting the tabs.
		getParent().onBackPressed();
	}

	@Override
	public void onDestroyWebView() {
		Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] TabBridgeEvoViewActivity onDestroyWebView");
		// Call at most once: a second call would find webView already null.
		webContainer.removeAllViews();
		webView.destroy();
		webView = null;
	}
	
	/**
	 * onPreExecute reads the global bridge cookie on the UI thread, doInBackground only waits one
	 * second, and onPostExecute stores the cookie and loads the page; the Boolean result is never
	 * read.
	 */
	private class WebViewTask extends AsyncTask<Void, Void, Boolean> {
		
		CookieManager cookieManager;
		String sessionCookie;
		
		@Override
		protected void onPreExecute() {
			Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] BRIDGE onPreExecute");
			 cookieManager = CookieManager.getInstance();
		    	
			if (AppSecGlobals.bridge_cookie != null)
                sessionCookie = AppSecGlobals.bridge_cookie.getName() + "=" + AppSecGlobals.bridge_cookie.getValue();
			else
				sessionCookie = null;

			Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] BRIDGE onPreExecute COOKIE: "+(sessionCookie != null ? "set" : "null"));

			if (sessionCookie != null) {
			}
           super.onPreExecute();
        }

		@Override
		protected Boolean doInBackground(Void... param) {
			Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] BRIDGE doInBackground wait 1sec");
			SystemClock.sleep(1000);

			return false;
		}

		@Override
        protected void onPostExecute(Boolean result) {
			if (sessionCookie != null) {
				// Checked again because the global cookie may change during the wait.
				if (AppSecGlobals.bridge_cookie!=null) {
					// The cookie is set for the bridge base URL plus the cookie's path, e.g. myurl
					// followed by "/api".
					String urlcookie = myurl+AppSecGlobals.bridge_cookie.getPath();
					Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] BRIDGE onPostExecute COOKIE URL: " + urlcookie);
					cookieManager.setCookie(urlcookie, sessionCookie);
					CookieSyncManager.getInstance().sync();
				}
			}
			// The page loads whether or not a cookie was set.
			loadPage();
		}
			
	}
	
	@Override
	public void startCookieTask() {
		// Each call starts a new task, and so a new cookie copy and page load.
		new WebViewTask().execute();
	}

}
