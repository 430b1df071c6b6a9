/*
 * Shows a web page inside one tab, built from a base URL and an object path passed as intent
 * extras. When first_login is false, onCreate loads the page directly. Otherwise it reads the
 * login, logout, refresh, link and timer commands from the "log" entry of
 * RemoteComDataBase.webdata and, if a link command exists, schedules a repeating HttpCommand. The
 * static myurl, nettask and first_login fields are shared by every instance and by the static
 * doLogout. startCookieTask waits one second in the background, copies the session cookie into the
 * WebView cookie store, then loads the page.
 */
package com.selsalin.ui.gui.component;

import android.app.Activity;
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
import com.selsalin.vedo.R;
import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.support.AppSecGlobals;

import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * onCreate stores each instance in HomeFragment's tabActivity array, at the index given by
 * INTENT_TAB_NUM.
 */
public class TabWebViewActivity extends Activity implements TabWebInterface {
	private FrameLayout webContainer = null;
	private WebView webView = null;	
	public static final String INTENT_TAB_LINK = "vedo_tab_link";
	public static final String INTENT_TAB_OBJ = "vedo_tab_obj";
	public static final String INTENT_TAB_ICO = "vedo_tab_icon";
	public static final String INTENT_TAB_NUM = "vedo_tab_num";
	private String myobj = null;
	private String icon = null;
	
	private int act_num = -1;
	/**
	 * Static, so the base URL from the most recently created tab is the one doLogout and the
	 * cookie path use.
	 */
	private static String myurl = null;
	/**
	 * The one shared timer running the HttpCommand; onCreate replaces any earlier one and doLogout
	 * reuses it for logout.
	 */
	private static Timer nettask = null;	
	/**
	 * Chooses in onCreate between loading directly and running the login setup; cleared after the
	 * first page finishes while it is set.
	 */
	public static boolean first_login = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(AppSecGlobals.TAG_NETWORK,"[WEB] TabWebViewActivity onCreate - first_login needed: "+first_login);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_web_container);
				
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			myurl = bundle.getString(INTENT_TAB_LINK);
			myobj = bundle.getString(INTENT_TAB_OBJ);
			icon = bundle.getString(INTENT_TAB_ICO);
			// getInt returns 0 when the key is absent, so such a tab takes slot 0.
			act_num = bundle.getInt(INTENT_TAB_NUM);
			
			HomeFragment headfrag = HomeFragment.getInstance();
			headfrag.tabActivity[act_num] = this;
		}
		
		// Built with the context held in AppSecUIMain rather than this Activity, then placed in
		// the layout's container.
		webView = new WebView(AppSecUIMain.mContext);
		webContainer = (FrameLayout)findViewById(R.id.web_container);
		webContainer.addView(webView);
				
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
				
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
				
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		
		webView.setWebViewClient(new WebViewClient() {
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		        super.onReceivedError(view, errorCode, description, failingUrl);
		        Log.w(AppSecGlobals.TAG,"[WEB] ERROR LOADING WEB PAGE for "+failingUrl+" - "+description);		        
		    }
		    
		    public void onPageFinished(WebView view, String url){
		        super.onPageFinished(view, url);
		        Log.i(AppSecGlobals.TAG,"[WEB] GET COOKIE of "+url+" - hasCookie:"+CookieManager.getInstance().hasCookies());
		        String cookie = CookieManager.getInstance().getCookie(url);
		        Log.i(AppSecGlobals.TAG,"[WEB] COOKIE is "+(cookie != null ? "set" : "null"));
		      
		        // The first finished page while the flag is set triggers one more load of
		        // myurl+myobj and clears the flag, so later page finishes don't reload.
		        if (first_login == true) {
			        String weblnk = myurl+myobj;
		        	webView.loadUrl(weblnk);		        
		    		first_login = false;
		        }
		    }
		});		
				
		if (first_login == false) {
			loadPage();
		} else {
			// The shared map stays locked while the command list is read and the timer is
			// scheduled.
			synchronized (RemoteComDataBase.webdata) {
				JSONArray appjsons = RemoteComDataBase.webdata.get("log");
				if (appjsons != null) {
					// Each entry is tried for the keys login, logout, refresh, link and timer in
					// that order, falling to the next key on JSONException. An index past the
					// array's end fails every lookup, so that entry sets nothing. Example:
					// [{"link":"x"},{"timer":"30"}] sets link_cmd to x and timer_login to 30.
					for (int i=0;i<10;i++) {
						try {
							RemoteComDataBase.login_cmd = appjsons.getJSONObject(i).getString("login");
							RemoteComDataBase.refresh_cmd = appjsons.getJSONObject(i).getString("login");
						} catch (JSONException e) {
							try {
								RemoteComDataBase.logout_cmd = appjsons.getJSONObject(i).getString("logout");
							} catch (JSONException e1) {
								try {
									RemoteComDataBase.refresh_cmd = appjsons.getJSONObject(i).getString("refresh");
								} catch (JSONException e2) {
									try {
										RemoteComDataBase.link_cmd = appjsons.getJSONObject(i).getString("link");
									} catch (JSONException e3) {
										try {
											String myTimer = appjsons.getJSONObject(i).getString("timer");
											RemoteComDataBase.timer_login = Long.valueOf(myTimer);
										} catch (JSONException e4) {
										}
									}
								}
							}
						}
					}
				}
					
				// Only a non-empty link command starts the timed HTTP login; otherwise the page
				// loads at once.
				if (RemoteComDataBase.link_cmd.equals("") == false) {
					try {
						Log.i(AppSecGlobals.TAG_NETWORK,"[WEB] Scheduling task for login every "+RemoteComDataBase.timer_login+"sec");
						if (nettask != null) {
							nettask.cancel();
							nettask.purge();
							nettask = null;
						}
			
						nettask = new Timer();
						// Runs at once and then every timer_login seconds, so 30 gives a 30000 ms
						// period. The password is zero-padded to six digits, so 1234 becomes
						// 001234.
						nettask.schedule(new HttpCommand(myurl,RemoteComDataBase.link_cmd,RemoteComDataBase.login_cmd,RemoteComDataBase.refresh_cmd,String.format("%06d",AppSecGlobals.user_pwd),this,true,false), 0, RemoteComDataBase.timer_login*1000);
					} catch (Exception e) {
						// no login runs: the timer's thread ends and a logout has nothing to close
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
	 * With no timer, it only sets first_login so the next onCreate runs the login setup again.
	 * Otherwise it cancels the repeating task and runs one immediate logout command on a fresh
	 * timer, leaving first_login unchanged.
	 */
	public static void doLogout() {
		if (nettask == null) {
			first_login = true;
		} else {
			nettask.cancel();
			nettask.purge();				
			nettask = new Timer();
			nettask.schedule(new HttpCommand(myurl,RemoteComDataBase.link_cmd,RemoteComDataBase.logout_cmd,null,"1",null,false,false), 0);
		}
	}
	
	/**
	 * Does nothing once onDestroyWebView has cleared webView.
	 */
	public void loadPage() {
		String weblnk = myurl+myobj;
		Log.i(AppSecGlobals.TAG_NETWORK,"[WEB] LOAD PAGE:"+weblnk);
		if (webView != null)	webView.loadUrl(weblnk);
	}
	
	@Override public String getIconTxt() {return icon;}

	@Override
	public void onResume() {
		Log.i(AppSecGlobals.TAG_NETWORK,"[WEB] TabWebViewActivity onResume");
		super.onResume();		
	}
	
	@Override
	public void onPause() {
		Log.i(AppSecGlobals.TAG_NETWORK,"[WEB] TabWebViewActivity onPause");		
		super.onPause();		
	}
	
	@Override
	protected void onStop() {
		Log.i(AppSecGlobals.TAG_NETWORK,"[WEB] TabWebViewActivity onStop");		
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.i(AppSecGlobals.TAG_NETWORK,"[WEB] TabWebViewActivity onDestroy");
		super.onDestroy();		
	}
	
	@Override
	public void onBackPressed() {
		// Back presses go to the parent activity that hosts the tabs.
		getParent().onBackPressed();
	}
	    
    @Override
    public void onDestroyWebView() {
		Log.i(AppSecGlobals.TAG_NETWORK,"[WEB] TabWebViewActivity onDestroyWebView");
		// Removes the view from the container before destroying it; afterwards loadPage has no
		// view to load into.
		webContainer.removeAllViews();
        webView.destroy();
        webView=null;
    }
	
	@Override
	public void startCookieTask() {
	    new WebViewTask().execute();
	}
	
	/**
	 * Waits in the background, then sets the session cookie and loads the page on the UI thread.
	 */
	private class WebViewTask extends AsyncTask<Void, Void, Boolean> {
	    String sessionCookie;
	    CookieManager cookieManager;

	    @Override
	    protected void onPreExecute() {
	    	Log.i(AppSecGlobals.TAG_NETWORK,"[WEB] onPreExecute");
	    	cookieManager = CookieManager.getInstance();
	        if (AppSecGlobals.vedo_cookie != null) {
	        	// Built as name=value, so a cookie named SID with value abc gives "SID=abc".
	        	sessionCookie = AppSecGlobals.vedo_cookie.getName()+ "=" + AppSecGlobals.vedo_cookie.getValue();
	        } else {
	        	sessionCookie = null;
	        }
	        Log.i(AppSecGlobals.TAG_NETWORK,"[WEB] onPreExecute COOKIE: "+(sessionCookie != null ? "set" : "null"));
	        
	        if (sessionCookie != null) {
	        }
	        super.onPreExecute();
	    }

	    @Override
	    protected Boolean doInBackground(Void... params) {
	        Boolean result = false;
	    	Log.i(AppSecGlobals.TAG_NETWORK,"[WEB] doInBackground wait 1sec");
	        // Only delays; the result is always false and onPostExecute ignores it.
	        SystemClock.sleep(1000);
	        return result;
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
	        // The global vedo_cookie is read again after the wait, and the cookie is set for myurl
	        // plus that cookie's path.
	        if (sessionCookie != null && AppSecGlobals.vedo_cookie != null) {
	        	String cookiepath = myurl+AppSecGlobals.vedo_cookie.getPath();
	        	Log.i(AppSecGlobals.TAG_NETWORK,"[WEB] onPostExecute COOKIE URL: "+cookiepath);
	        	cookieManager.setCookie(cookiepath,sessionCookie);
	        	// Syncs the cookie store before loadPage requests the page.
	        	CookieSyncManager.getInstance().sync();
	        }
	        
	        loadPage();
	    }
	}	
}
