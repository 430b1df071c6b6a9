/*
 * Fetches app_cfg.json from the bridge server as a timer task. It uses HTTPS only when the SSL
 * setting is on and the connection is remote, and plain HTTP otherwise. The body is read whole,
 * gunzipped if the server says so, parsed as JSON and copied into RemoteComDataBase.bridgedata
 * while holding that object's lock. Each run ends by clearing the current task in TimerManager and
 * scheduling the next one, with true after any failure and false after success. A failure also
 * empties the shared data.
 */
package com.selsalin.avapi.support;

import android.util.Log;

import com.selsalin.ui.gui.UiUnitSettings;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.support.AppSecGlobals;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class BridgeJSONRetriever extends TimerTask {
	          
    public void run() {

    	String ip = ConnectivityInfo.getBridgeServerIp(AppSecGlobals.force_remote_conn);

    	try {
    		Log.i(AppSecGlobals.TAG_NETWORK, "[BRIDGE] Getting Bridge JSON data");
    		InputStream is = null;
    		HttpURLConnection connection = null;
    		boolean gzipped = false;
    		boolean use_remote = ConnectivityInfo.isRemoteConnection(AppSecGlobals.force_remote_conn);

            boolean ssl_on = UiUnitSettings.getBridgeServerSSL();
            // The bridge is reached at the address resolved from the user's remote setting, not
            // at a name its certificate is sure to carry: this connection alone takes any host name
            HostnameVerifier hostnameVerifier = null;
            // The verifier is set only in the HTTPS case. In every other case the URL is plain
            // HTTP, so the connection is not an HttpsURLConnection and the null verifier is never
            // applied.
            if(ssl_on && use_remote) {
                Log.d(AppSecGlobals.TAG_NETWORK, "[BRIDGE] Set homeverifier");
                hostnameVerifier = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                };
            }

            // connect to the url based on the current IP address
			String myurl = (ssl_on && use_remote) ? "https" : "http";
                // The remote port setting is used for remote connections and the local bridge port
                // otherwise.
                myurl += "://" +  ip + ":" + (use_remote ? UiUnitSettings.getBridgeRemServerPort() : UiUnitSettings.getBridgeServerPort()) + "/" + "app_cfg.json";
                Log.i(AppSecGlobals.TAG_NETWORK, "[BRIDGE] BRIDGE JSON URL: " + myurl);
                
                URL url = new URL(myurl);
                connection = (HttpURLConnection) url.openConnection();

                if (connection instanceof HttpsURLConnection) {
                    SSLContext sslContext = ConnectivityInfo.getSSLContext();

                    // The socket factory comes from ConnectivityInfo's SSL context and is wrapped
                    // in CustomSSLSocketFactory before it is set on the connection.
                    SSLSocketFactory mySSLSocketFactory = new CustomSSLSocketFactory(sslContext.getSocketFactory());
                    ((HttpsURLConnection) connection).setSSLSocketFactory(mySSLSocketFactory);
                    ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
                }

				Log.i(AppSecGlobals.TAG_NETWORK, "[BRIDGE] BRIDGE JSON URL: " + myurl);

				// read information in chunks, wrap inside a BufferedStream
				byte[] data = new byte[10000];
				int len = 0;
				int off = 0;

				// Reading a header opens the connection. Only a Content-Encoding that contains
				// "gzip", in any case, turns on decompression.
				String encoding = connection.getHeaderField("Content-Encoding");
				gzipped = (encoding != null && encoding.toLowerCase().contains("gzip"));

				is = connection.getInputStream();
				BufferedInputStream bis = null;

				if (gzipped) {
					bis = new BufferedInputStream(new GZIPInputStream(is));
				} else {
					bis = new BufferedInputStream(is);
				}


				// The array doubles when full. A 25000-byte body fills 10000 bytes, grows to 20000
				// and fills again, grows to 40000 and takes the last 5000; the next read then
				// reports end of stream and ends the loop.
				do {
					if (len == data.length)
						data = Arrays.copyOf(data, len * 2);
					off = bis.read(data, len, data.length - len);
					len += off;
				} while (off > 0);
				bis.close();
				connection.disconnect();


				String data_read = new String(data);
				JSONObject jObject = new JSONObject(data_read);
				synchronized (RemoteComDataBase.bridgedata)
				{
					Log.i(AppSecGlobals.TAG_NETWORK, "[BRIDGE] BRIDGE JSON data got: " + data_read.trim());
					// Old entries are cleared before the new ones go in. If parsing fails after
					// this point, the catch clears the data again, so it ends empty rather than
					// partly filled.
					RemoteComDataBase.bridgedata.clear();

					// get the JSONArray of domus items
					JSONArray jMain = jObject.getJSONArray("domus_config");
					JSONObject[] objs = new JSONObject[jMain.length()];
					JSONArray tmp;
					for (int i=0; i < jMain.length(); i++) {
						objs[i] = jMain.getJSONObject(i);
						// Each item contributes only the first array it has, checked in the order
						// desc, link, icon, visible. An item with both desc and link stores only
						// desc, and an item with none adds nothing. Every put uses a fixed key, so
						// items with the same array type share one key.
						try
						{
							tmp = objs[i].getJSONArray("desc");		// Getting Domus Item JSON "desc"
							RemoteComDataBase.bridgedata.put("desc",tmp);
						} catch (Exception e) {
							try
							{
								tmp = objs[i].getJSONArray("link");	// Getting Domus item JSON "link"
								RemoteComDataBase.bridgedata.put("link",tmp);
							} catch (Exception e2) {
								try {
									tmp = objs[i].getJSONArray("icon"); 	// Getting Domus Item JSON "icon"
									RemoteComDataBase.bridgedata.put("icon",tmp);
								} catch (Exception e3) {
									try{
										tmp = objs[i].getJSONArray("visible"); // Getting Domus item JSON "visible"
										RemoteComDataBase.bridgedata.put("visible",tmp);
									} catch (Exception e4) {
										// item has none of the known arrays
									}
								}
							}
						}
					}

					// A missing domus_config or domus_log throws and takes the failure path. Log
					// items are copied one by one into a new array stored under "domus_log".
					JSONArray jMain1 = jObject.getJSONArray("domus_log");
					objs = new JSONObject[jMain1.length()];
					tmp = new JSONArray();
					for (int i=0; i < jMain1.length(); i++) {
						objs[i] = jMain1.getJSONObject(i);
							tmp.put(objs[i]);
					}
					RemoteComDataBase.bridgedata.put("domus_log",tmp);
					Log.i(AppSecGlobals.TAG_NETWORK, "[BRIDGE] BRIDGE JSON data UPDATED");
				}

		} catch (Exception e) {
			Log.w(AppSecGlobals.TAG_NETWORK, "[BRIDGE] Error parsing VEDO BRIDGE JSON");
			e.printStackTrace();
			synchronized (RemoteComDataBase.bridgedata) {
				RemoteComDataBase.bridgedata.clear();
			}
			// The return below skips the success rescheduling, so each run schedules exactly one
			// next run.
			TimerManager.jsonBridgeTaskCleaner();
			TimerManager.scheduleJsonTask(true);
			return;
		}
		TimerManager.jsonBridgeTaskCleaner();
		TimerManager.scheduleJsonTask(false);
	}
}
