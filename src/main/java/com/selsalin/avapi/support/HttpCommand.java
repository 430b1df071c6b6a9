/*
 * Sends one form-encoded POST to a panel web interface on a timer thread, to log in or log out of
 * either the main web view or the bridge view, as isBridge selects. All instances share one static
 * HTTP context and cookie store, created on first use. Those are dropped only when both views have
 * logged out. A successful login copies the matching cookie into AppSecGlobals and clears that
 * view's first_login flag, and doProxyLogout undoes both. On a first login the activity's cookie
 * task is then started on the UI thread.
 */
package com.selsalin.avapi.support;

import android.app.Activity;
import android.util.Log;
import android.webkit.CookieManager;

import com.selsalin.ui.gui.component.TabBridgeEvoViewActivity;
import com.selsalin.ui.gui.component.TabWebInterface;
import com.selsalin.ui.gui.component.TabWebViewActivity;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpCommand extends TimerTask {
	/**
	 * Shared by every HttpCommand, so cookies received by one request stay available to the next;
	 * doProxyLogout resets it to null together with cookieStore.
	 */
	static HttpContext localContext = null;
	static CookieStore cookieStore = null;
	
	TabWebInterface act = null;
	
	boolean islogin = true;
	boolean isBridge = false;
	
	String myurl = null;
	String link = null;
	String cmd = null;
	String sec_cmd = null;
	String pwd = null;
	
	public HttpCommand(String _myurl, String _link, String _cmd, String _sec_cmd, String _pwd, 
			TabWebInterface _act, boolean _islogin, boolean _isBridge) {
		this.myurl = _myurl;
		this.link = _link;
		this.cmd = _cmd;
		this.sec_cmd = _sec_cmd;
		this.pwd = _pwd;
		this.act = _act;
		this.islogin = _islogin;
		this.isBridge = _isBridge;
	}
	
	@Override
	public void run() {
		// Read once before the request, so the UI step at the end still sees first-login state
		// even after the cookie loop clears the flag.
		boolean do_load = false;
		
		if (isBridge) {
			do_load = TabBridgeEvoViewActivity.first_login;
		} else {
			do_load = TabWebViewActivity.first_login;
		}
		
		try {
			String urlStr = myurl + link;
			
			Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] EXECUTING Command: "+ cmd +" sec_comd: "+ sec_cmd +" url: "+ urlStr);
			
			HttpClient httpClient = new DefaultHttpClient();
			
			httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);
			
			// The store is attached to the context, so cookieStore.getCookies() below returns the
			// cookies this client received.
			if (localContext == null) {
				Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] CREATE COOKIE STORE AND CONTEXT");
				
				cookieStore = new BasicCookieStore();
		       
				localContext = new BasicHttpContext();
		        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
			}
			
	        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000);
	        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 30000);
			
			HttpPost httpPost = new HttpPost(urlStr);
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			// The form field name is cmd for a first login or a logout and sec_cmd otherwise, and
			// the value is always pwd; a first login posts cmd=pwd URL-encoded.
			if (do_load || !islogin) {
				nameValuePairs.add(new BasicNameValuePair(cmd, pwd));
			} else {
				nameValuePairs.add(new BasicNameValuePair(sec_cmd, pwd));
			}
			
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			// Reuse the cookies already known to the WebView
			CookieManager cookieManager = CookieManager.getInstance();
			String cookie = cookieManager.getCookie(myurl);
			Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] PREVIOUS Cookie present: "+ (cookie != null && !cookie.isEmpty()) + " for url: "+ myurl);
			if (cookie != null && !cookie.isEmpty()) {
				httpPost.setHeader("Cookie", cookie);
			}
			
			httpClient.execute(httpPost, localContext);
			httpClient.getConnectionManager().shutdown();
			
			// A logout ends here and skips cookie capture and the UI step, even when do_load is
			// true.
			if (!islogin) {
				doProxyLogout(isBridge);
				return;
			}

            List<Cookie> clist = cookieStore.getCookies();
            
            // Strip the "http://" prefix and keep the host part only
            String ip = myurl.substring(7);
            
            if (ip.indexOf(":") != -1) {
            	ip = ip.substring(0, ip.indexOf(":"));
            }
            else if (ip.indexOf("/") != -1) {
            	ip = ip.substring(0, ip.indexOf("/"));
            }
            
            Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] FIND IP: "+ ip);
             
            Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] COOKIES IN LIST: "+ clist.size());
            
            for(int i = 0; i < clist.size(); i++) {
            	Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] COOKIE #"+ i +": "+ clist.get(i).getName());
            	
            }
            
           	for(int i = 0; i < clist.size(); i++) {
            	Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] CURRENT LIST COOKIE #"+ i +": "+ clist.get(i).getName());
                 	
            	// The first cookie whose text contains the host is taken and the loop stops; if
            	// none matches, first_login stays true and the stored cookie keeps its old value.
            	if(clist.get(i).toString().contains(ip)) {
            		if (isBridge) {
            			AppSecGlobals.bridge_cookie = clist.get(i);
            			TabBridgeEvoViewActivity.first_login = false;
            			Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] BRIDGE COOKIE set: "+ AppSecGlobals.bridge_cookie.getName());
            		} else {
            			AppSecGlobals.vedo_cookie = clist.get(i);
            			TabWebViewActivity.first_login = false;
            			Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] COOKIE set: "+ AppSecGlobals.vedo_cookie.getName());
            		}
            		break;
            	}
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            
            // A logout that throws still clears the local login state; a failed login falls
            // through to the UI step below.
            if (!islogin) {
				doProxyLogout(isBridge);
				return;
			}
        }
        
		// First login: start the cookie task on the UI thread
        if (do_load && (this.act != null) && (this.act instanceof Activity)) {
    		((Activity) this.act).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (act != null) {
						act.startCookieTask();
					}
				}
			});
        }
	}
	
	/**
	 * Marks one view as logged out. All WebView cookies and the shared client state are wiped only
	 * once both views are logged out. That view's proxy is stopped only while the app is in the
	 * background.
	 */
	private void doProxyLogout(boolean isbridge) {
		if (isbridge) {
			AppSecGlobals.bridge_cookie = null;
			TabBridgeEvoViewActivity.first_login = true;
		} else {
			AppSecGlobals.vedo_cookie = null;
			TabWebViewActivity.first_login = true;
		}
		
		// Both flags must be true, so logging out of one view keeps the other view's cookies and
		// the shared store.
		if (TabBridgeEvoViewActivity.first_login && TabWebViewActivity.first_login) {
			Log.i(AppSecGlobals.TAG, "[WEB] REMOVE ALL COOKIES...");
			
			CookieManager.getInstance().removeAllCookie();
			
			localContext = null;
			cookieStore = null;
		}
		
		if (AppSecUtils.isApplicationSentToBackground(AppSecGlobals.appContext, true)) {
			if (isbridge) {
				Log.i(AppSecGlobals.TAG, "[PROXY] SHUTDOWN BRIDGE PROXY...");

				// Stop proxy
				AppSecGlobals.stopProxyBridge();
			} else {
				Log.i(AppSecGlobals.TAG, "[PROXY] SHUTDOWN WEB PROXY...");
				
				// Stop proxy
				AppSecGlobals.stopProxy();
			}
		} 
	}
}
