/*
 * Shows a license page bundled as an app asset in a WebView, loaded once from onCreate. It also
 * feeds the shared visibility counter in MainApplication: onStart raises it and onStop lowers it,
 * so while this screen is up the delayed logout task does not run. setContentView must come first,
 * then the WebView lookup, then loadPage.
 */
package com.quanenix.sec;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.selsalin.vedo.R;
import com.quanenix.sec.support.AppSecGlobals;

public class LicenseWebActivity extends Activity {

	private WebView webView = null;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.i(AppSecGlobals.TAG,"[WEB] LicenseWebActivity onCreate");
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.license_web_activity);

		// loadPage calls loadUrl on this field, so the lookup must happen after setContentView and
		// before loadPage runs.
		webView = (WebView) findViewById(R.id.web_view);
		
		loadPage();
	}
	
	@Override
	public void onStart() {
		
		Log.i(AppSecGlobals.TAG,"[WEB] LicenseWebActivity onStart");
		
		super.onStart();
		// Pairs with activityPaused in onStop so that each start and stop of this screen keeps the
		// shared counter balanced.
		MainApplication.activityResumed(false);	
	}
	
	@Override 
	public void onResume() {
		Log.i(AppSecGlobals.TAG,"[WEB] LicenseWebActivity onResume");
		
		super.onResume();		
	}

	@Override
	public void onPause() {
		Log.i(AppSecGlobals.TAG,"[WEB] LicenseWebActivity onPause");
		
		super.onPause();
	}

	@Override
	protected void onStop () {
		Log.i(AppSecGlobals.TAG,"[WEB] LicenseWebActivity onStop");

		super.onStop();
		// If this was the last visible activity, the count reaches zero and the delayed logout
		// timer is armed.
		MainApplication.activityPaused();
	}

	@Override
	public void onDestroy() {
		Log.i(AppSecGlobals.TAG,"[WEB] LicenseWebActivity onDestroy");

		super.onDestroy();
	}
	
	public void loadPage() {
		String url = "file:///android_asset/license.html";
		Log.i(AppSecGlobals.TAG,"[WEB] LOAD LICENSE PAGE:" + url);
		webView.loadUrl(url);
	}

}
