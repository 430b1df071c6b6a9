/*
 * Hosts a bridge web page in a WebView tab that authenticates by HTTP auth instead of a login
 * timer. onCreate reads link, object, icon and tab number from the intent, registers the tab with
 * the home fragment, configures the WebView and loads myurl+myobj at once. Auth requests are
 * answered with the bridge password only when the host matches the one in myurl. startCookieTask
 * and doLogout do nothing here.
 */
package com.selsalin.ui.gui.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.vedo.R;
import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.support.AppSecGlobals;

public class TabBridgeViewActivity extends Activity implements TabWebInterface {

	public static final String INTENT_TAB_LINK = "vedo_tab_link";
	public static final String INTENT_TAB_OBJ = "vedo_tab_obj";
	public static final String INTENT_TAB_ICO = "vedo_tab_icon";
	public static final String INTENT_TAB_NUM = "vedo_tab_num";
	/**
	 * Static so the static isBridgeHost can read it; the latest onCreate with extras sets it.
	 */
	private static String myurl = null;
	
	private FrameLayout webContainer = null;
	private WebView webView = null;
	private String myobj = null;
	private String icon = null;
	private int act_num = -1;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] TabBridgeViewActivity onCreate");

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tab_web_container);
		
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			myurl = extras.getString(INTENT_TAB_LINK);
			myobj = extras.getString(INTENT_TAB_OBJ);
			icon = extras.getString(INTENT_TAB_ICO);
			act_num = extras.getInt(INTENT_TAB_NUM);
			// The tab number must be a valid index into the home fragment's array.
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
	        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			Log.i(AppSecGlobals.TAG, "[WEB] WEB PAGE REQUEST AUTHENTICATION: " + host + " - " + realm);
			if (isBridgeHost(host))
				handler.proceed("a", UiUnitSettings.getBridgePwd());
			else
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
	        }
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// On a 401, the bridge password is stored in the WebView's auth store under the
				// failing URL.
				if (errorCode == 401) {
					Log.i(AppSecGlobals.TAG, "[WEB] WEB PAGE REQUEST AUTHENTICATION: " + failingUrl + " - " + description);
					view.setHttpAuthUsernamePassword(failingUrl, "", "a", UiUnitSettings.getBridgePwd());
				} else
					Log.w(AppSecGlobals.TAG, "[WEB] ERROR LOADING WEB PAGE for "+failingUrl+" - "+errorCode+"/"+description);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}
			
		});

		// No login step precedes the load here.
		loadPage();
	}
	
	private static boolean isBridgeHost(String host) {
		if (myurl == null || host == null)
			return false;
		String bridgeHost = Uri.parse(myurl).getHost();
		return bridgeHost != null && bridgeHost.equalsIgnoreCase(host);
	}

	public void loadPage() {
		String link = myurl + myobj;
		Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] LOAD PAGE:" + link);
		if (webView!=null)
		    webView.loadUrl(link);
	}
	
	/**
	 * Empty because this tab needs no cookie hand-off.
	 */
	@Override
	public void startCookieTask() {
	}

	@Override
	public String getIconTxt() {
		return this.icon;
	}
	
	@Override
	public void onResume() {
		Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] TabBridgeViewActivity onResume");
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] TabBridgeViewActivity onPause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] TabBridgeViewActivity onStop");
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] TabBridgeViewActivity onDestroy");
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		getParent().onBackPressed();
	}

	@Override
	public void onDestroyWebView() {
		Log.i(AppSecGlobals.TAG_NETWORK, "[WEB] TabBridgeViewActivity onDestroyWebView");
		webContainer.removeAllViews();
		webView.destroy();
		webView = null;
	}

    /**
     * Empty: there is no timer or session to close.
     */
    public static void doLogout() {
    }

}
