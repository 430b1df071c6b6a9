/*
 * Downloads app_cfg.json from the panel on a timer thread and loads it into the shared maps
 * RemoteComDataBase.webdata and, when alt is true, webdata_alt. The server address and remote or
 * local mode come from ConnectivityInfo, and the scheme and port from UiUnitSettings. Each map is
 * cleared and refilled inside a block synchronized on that map, so readers holding the same lock
 * never see a half-built map. The task always ends by cancelling its own timer through
 * TimerManager.jsonTaskCleaner.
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

public class WebJSONRetriever  extends TimerTask {
	
	private boolean info_bridge = false;
	
	public WebJSONRetriever(boolean alt) {
		this.info_bridge = alt;
	}
	
	@Override
	public void run() {
		String ip = ConnectivityInfo.getServerIp(AppSecGlobals.force_remote_conn);

		try {
			Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] Getting JSON data");
			
			
			boolean use_remote = ConnectivityInfo.isRemoteConnection(AppSecGlobals.force_remote_conn);
			boolean ssl_on = UiUnitSettings.getWebServerSSL();
			
			HostnameVerifier hostnameVerifier = null;
			if (ssl_on && use_remote) {
				Log.d(AppSecGlobals.TAG_NETWORK, "[NETWORK] Set homeverifier");
			
				// Accept any hostname on this connection: the panel is reached at the address
				// resolved from the user's remote setting, not at a name its certificate is sure
				// to carry
				hostnameVerifier = new HostnameVerifier() {
					 @Override
					 public boolean verify(String hostname, SSLSession session) {
						 return true;
					}
				};
			}
			
			// Only use SSL when connecting remotely
			String urlStr =  (ssl_on && use_remote ? "https":"http") +"://"+ ip +":"+ (use_remote ? UiUnitSettings.getWebServerPort () : RemoteComDataBase.HTTP_PORT)+"/app_cfg.json";

            Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] JSON URL: "+ urlStr);

            URL url = new URL(urlStr);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			
			if(connection instanceof HttpsURLConnection){
				// Certificate validation through the custom socket factory
				SSLContext sslContext = ConnectivityInfo.getSSLContext();
				SSLSocketFactory mySSLSocketFactory = new CustomSSLSocketFactory(sslContext.getSocketFactory());
                ((HttpsURLConnection) connection).setSSLSocketFactory(mySSLSocketFactory);
				((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
			}
			
			// This is only the starting capacity; the read loop below doubles it whenever it is
			// full.
			byte[] data = new byte[5000];
			
			// The response may be gzip compressed
			String encoding = connection.getHeaderField("Content-Encoding");
			
			boolean gzipped = false;
			if (encoding != null && encoding.toLowerCase().contains("gzip")) {
				gzipped = true;
			}
			
			InputStream inputStream = connection.getInputStream();

			InputStream responseStream;
			
			if (gzipped) {
				responseStream = new BufferedInputStream(new GZIPInputStream(inputStream));
			} else {
				responseStream = new BufferedInputStream(inputStream);
			}

			int len = 0;
			int off = 0;

			// Each pass reads into the free tail of the buffer, and when len equals data.length
			// the buffer doubles: 5000, then 10000, then 20000 for a long body. The loop stops
			// once read returns 0 or -1.
			do {	
				if (len == data.length)
					data = Arrays.copyOf(data, len * 2);
				off = responseStream.read(data, len, data.length - len);
				len += off; 
			} while (off > 0);
			responseStream.close();
			connection.disconnect();
			
			String data_read = new String(data);
			
			JSONObject jObject = new JSONObject(data_read);
			
			JSONArray jMain;
			JSONArray tmp;
			
			JSONObject[] objs;

			synchronized (RemoteComDataBase.webdata) {
				Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] JSON data got: "+ data_read.trim());
								
				// Cleared before parsing, so if "app_config" or "log" is missing, the thrown
				// exception leaves webdata empty or partly filled and the outer catch only logs
				// it.
				RemoteComDataBase.webdata.clear();

				jMain = jObject.getJSONArray("app_config");
				objs = new JSONObject[jMain.length()];
				
				// For each entry the keys desc, link, icon, type and visible are tried in that
				// order, and only the first one present is stored. A later entry with the same key
				// overwrites an earlier one, and an entry with none of these keys is skipped.
				for (int i = 0; i < jMain.length(); i++) {
					objs[i] = jMain.getJSONObject(i);


					try {
						tmp = objs[i].getJSONArray("desc");
						RemoteComDataBase.webdata.put("desc", tmp);
					} catch (Exception e) {
						try {
							tmp = objs[i].getJSONArray("link");
							RemoteComDataBase.webdata.put("link", tmp);
						} catch (Exception e1) {
							try {
								tmp = objs[i].getJSONArray("icon");
								RemoteComDataBase.webdata.put("icon", tmp);
							} catch (Exception e2) {
								try {
									tmp = objs[i].getJSONArray("type");
									RemoteComDataBase.webdata.put("type", tmp);
								} catch (Exception e3) {
									try {
										tmp = objs[i].getJSONArray("visible");
										RemoteComDataBase.webdata.put("visible", tmp);
									} catch (Exception e4) {
										continue;
									}
								}
							}
						}
					}

				}

				// The "log" entries are copied one by one into a new array, which is stored under
				// "log".
				jMain = jObject.getJSONArray("log");
				objs = new JSONObject[jMain.length()];
				tmp = new JSONArray();
				for (int i = 0; i < jMain.length(); i++) {
					objs[i] = jMain.getJSONObject(i);
					tmp.put(objs[i]);
				}
				RemoteComDataBase.webdata.put("log", tmp);
				
				Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] JSON data UPDATED");
			}

			synchronized (RemoteComDataBase.webdata_alt) {
				Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] CHECK ALT SECTION IN JSON...");
				
				// Cleared even when info_bridge is false, so a request without alt leaves
				// webdata_alt empty.
				RemoteComDataBase.webdata_alt.clear();
				
				try {
					// The alternative section is parsed the same way as app_config above, and the
					// same top-level "log" array is stored again. A missing section is caught here
					// and does not affect webdata.
					if (info_bridge) {
						jMain = jObject.getJSONArray("app_config_alternative");
						
						Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] Found BRIDGE CONF in JSON");
						
						objs = new JSONObject[jMain.length()];
						
						for (int i = 0; i < jMain.length(); i++) {
							objs[i] = jMain.getJSONObject(i);


							try {
								tmp = objs[i].getJSONArray("desc");
								RemoteComDataBase.webdata_alt.put("desc", tmp);
							} catch (Exception e) {
								try {
									tmp = objs[i].getJSONArray("link");
									RemoteComDataBase.webdata_alt.put("link", tmp);
								} catch (Exception e1) {
									try {
										tmp = objs[i].getJSONArray("icon");
										RemoteComDataBase.webdata_alt.put("icon", tmp);
									} catch (Exception e2) {
										try {
											tmp = objs[i].getJSONArray("type");
											RemoteComDataBase.webdata_alt.put("type", tmp);
										} catch (Exception e3) {
											try {
												tmp = objs[i].getJSONArray("visible");
												RemoteComDataBase.webdata_alt.put("visible", tmp);
											} catch (Exception e4) {
												continue;
											}
										}
									}
								}
							}

						}

						jMain = jObject.getJSONArray("log");
						objs = new JSONObject[jMain.length()];
						tmp = new JSONArray();
						for (int i = 0; i < jMain.length(); i++) {
							objs[i] = jMain.getJSONObject(i);
							tmp.put(objs[i]);
						}
						RemoteComDataBase.webdata_alt.put("log", tmp);
						
						Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] BRIDGE JSON data UPDATED");						
					}
				} catch (Exception e) {
					Log.w(AppSecGlobals.TAG_NETWORK, "[NETWORK] BRIDGE CONF not present in JSON");
				}
			}
		} catch (Exception e) {
			Log.w(AppSecGlobals.TAG_NETWORK, "[NETWORK] Error parsing VEDO JSON");
			e.printStackTrace();
		}

		// Reached after both success and failure, since every exception above is caught.
		TimerManager.jsonTaskCleaner();
	}
}
