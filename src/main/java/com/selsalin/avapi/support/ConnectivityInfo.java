/*
 * Chooses between the local and remote connection settings of the active unit and builds the
 * matching sockets. Almost every getter calls isRemoteConnection(force) first, which turns remote
 * when force is set or the active network is not Wi-Fi, so each answer follows the network state
 * at the time of the call. Local values come from UiUnitSettings, RemoteComDataBase and fixed
 * ports, and remote ones from UiUnitSettings. getConnectionSocket pairs getSSLContext with
 * CustomSSLSocketFactory for the remote path, and the local-address helpers scan the network
 * interfaces.
 */
package com.selsalin.avapi.support;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.selsalin.ui.gui.UiUnitSettings;
import com.quanenix.sec.MainApplication;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;

import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Addresses, ports and sockets of the active unit. The connection is remote when it is forced or
 * when the phone is not on Wi-Fi; local values come from the unit settings and the panel's
 * parameters, remote ones from the remote server settings.
 */
public class ConnectivityInfo {
	// connect timeouts in ms
	private static final int LOCAL_CONN_TIMEOUT = 5000;
	private static final int REMOTE_CONN_TIMEOUT = 10000;
	// on the local network every PalIp unit answers on the same ports, the first of the remote ones
	private static final int LOCAL_CSP_PORT = 24104;
	private static final int LOCAL_STREAMING_PORT = 49110;
	// no bitrate limit is asked on the local network
	private static final int LOCAL_BITRATE = 0;

	public static boolean isRemoteConnection(boolean force) {
		// A missing application context makes isConnectedWifi false, so the connection then counts
		// as remote.
		return force || !isConnectedWifi(AppSecGlobals.appContext);
	}

	// the resolved remote address, else the remote hostname as set
	private static String getRemoteServerIp() {
		String ip = UiUnitSettings.getResolvedRemoteServerIp();
		// The resolved address is preferred when AppSecUtils.validate accepts it; otherwise the
		// configured remote server value is returned as set.
		return AppSecUtils.validate(ip) ? ip : UiUnitSettings.getRemoteServerIp();
	}

	public static String getServerIp(boolean force) {
		return isRemoteConnection(force) ? getRemoteServerIp() : UiUnitSettings.getServerIp();
	}

	public static int getServerPort(boolean force) {
		return isRemoteConnection(force) ? UiUnitSettings.getRemoteServerPort() : UiUnitSettings.getServerPort();
	}

	public static String getBridgeServerIp(boolean force) {
		if (!isRemoteConnection(force))
			return UiUnitSettings.getBridgeServerIp();
		String ip = UiUnitSettings.getResolvedBridgeRemServerIp();
		return AppSecUtils.validate(ip) ? ip : UiUnitSettings.getBridgeRemServerIp();
	}

	public static boolean isBridgeSettingConfigured() {
		return isBridgeSettingConfigured(AppSecGlobals.force_remote_conn);
	}

	public static boolean isBridgeSettingConfigured(boolean force) {
		// Configured means a non-empty address and a positive port for the path in use; the local
		// and remote pairs are checked separately.
		if (isRemoteConnection(force))
			return UiUnitSettings.getBridgeRemServerIp().length() > 0 && UiUnitSettings.getBridgeRemServerPort() > 0;
		return UiUnitSettings.getBridgeServerIp().length() > 0 && UiUnitSettings.getBridgeServerPort() > 0;
	}

	/**
	 * An unconnected socket for the panel: plain on the local network, TLS (trusting the bundled
	 * CAs) on the remote path. Null when it cannot be made.
	 */
	public static Socket getConnectionSocket(boolean useRemote) {
		try {
			if (!useRemote)
				return new Socket();
			// The socket is returned unconnected, so the caller connects it. If getSSLContext
			// returned null, the dereference throws, and the catch turns that into a null result.
			return new CustomSSLSocketFactory(getSSLContext().getSocketFactory()).createSocket();
		} catch (Exception e) {
			Log.w(AppSecGlobals.TAG_NETWORK, "[NETWORK] Socket not created: " + e.getMessage());
			return null;
		}
	}

	public static int getConnTimeout(boolean force) {
		return isRemoteConnection(force) ? REMOTE_CONN_TIMEOUT : LOCAL_CONN_TIMEOUT;
	}

	/**
	 * TLS context that trusts the two CA certificates in the assets; null when they cannot be
	 * loaded.
	 */
	public static SSLContext getSSLContext() {
		try {
			// The application type selects which pair of bundled certificate files is loaded.
			boolean vedo = MainApplication.APPLICATION_TYPE == MainApplication.APP_TYPE.VEDO;
			AssetManager mngr = AppSecGlobals.appContext.getAssets();
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null creates an empty in-memory keystore, which only the two entries
			// below fill.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", loadCertificate(mngr, vedo ? "selsalin.1024.crt" : "elite.1024.crt"));
			keyStore.setCertificateEntry("ca-new", loadCertificate(mngr, vedo ? "selsalin.2048.crt" : "elite.2048.crt"));

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Trust managers built from this keystore take these two certificates as their only
			// trust anchors, in place of the system CAs.
			tmf.init(keyStore);
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers and a null random source let the provider defaults apply.
			context.init(null, tmf.getTrustManagers(), null);
			return context;
		} catch (Exception e) {
			Log.w(AppSecGlobals.TAG_NETWORK, "[NETWORK] SSL context not created: " + e.getMessage());
			return null;
		}
	}

	private static Certificate loadCertificate(AssetManager mngr, String name) throws Exception {
		InputStream in = mngr.open(name);
		try {
			return CertificateFactory.getInstance("X.509").generateCertificate(in);
		} finally {
			// The asset stream is closed even when certificate parsing throws.
			in.close();
		}
	}

	// first IPv4 address of an active, non-loopback interface
	private static InterfaceAddress getLocalInterfaceAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Down and loopback interfaces are skipped, and IPv6 addresses are passed over.
				// The first IPv4 address of the first qualifying interface, in enumeration order,
				// is used.
				if (!ni.isUp() || ni.isLoopback())
					continue;
				for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
					if (ia.getAddress() instanceof Inet4Address)
						return ia;
				}
			}
		} catch (Exception e) {
			Log.w(AppSecGlobals.TAG_NETWORK, "[NETWORK] Local address not found: " + e.getMessage());
		}
		return null;
	}

	public static String getLocalIpAddress() {
		InterfaceAddress ia = getLocalInterfaceAddress();
		return ia == null ? null : ia.getAddress().getHostAddress();
	}

	public static String getLocalNetmaskAddress() {
		InterfaceAddress ia = getLocalInterfaceAddress();
		if (ia == null)
			return null;
		int prefix = ia.getNetworkPrefixLength();
		// Shifting an int by 32 in Java is a shift by 0, so prefix 0 is handled separately.
		// Example: prefix 24 gives 0xFFFFFFFF << 8 = 0xFFFFFF00, printed as 255.255.255.0.
		int mask = prefix == 0 ? 0 : 0xFFFFFFFF << (32 - prefix);
		return ((mask >>> 24) & 0xFF) + "." + ((mask >>> 16) & 0xFF) + "." + ((mask >>> 8) & 0xFF) + "." + (mask & 0xFF);
	}

	/**
	 * The app's own IPv4 address as told to the panel: the local address, or 0.0.0.0 on the
	 * remote path where the panel cannot reach it.
	 */
	public static byte[] getOwnIp(boolean force) {
		String ip = getLocalIpAddress();
		// On the remote path, or when no local address is found or it fails to parse, four zero
		// bytes are returned.
		if (!isRemoteConnection(force) && ip != null) {
			try {
				return InetAddress.getByName(ip).getAddress();
			} catch (Exception e) {}
		}
		return new byte[4];
	}

	public static String getPalIpAddress(int palip, boolean force) {
		if (isRemoteConnection(force))
			return getRemoteServerIp();
		// Locally, the address is the ipAddress stored for that index in RemoteComDataBase.PALIP;
		// a missing table or an address shorter than four bytes gives 0.0.0.0.
		byte[] ip = (RemoteComDataBase.PALIP == null) ? null : RemoteComDataBase.PALIP[palip].ipAddress;
		if (ip == null || ip.length < 4)
			return "0.0.0.0";
		return AppSecUtils.intToIp(AppSecUtils.toInt(ip));
	}

	public static int getPalipPort(int palip, boolean force) {
		// Remote ports are configured per PalIp index, while the local port is the same for every
		// index.
		return isRemoteConnection(force) ? UiUnitSettings.getRemotePalipPort(palip) : RemoteComDataBase.TCP_PORT;
	}

	public static int getCspPort(int palip, boolean force) {
		return isRemoteConnection(force) ? UiUnitSettings.getRemoteCspPort(palip) : LOCAL_CSP_PORT;
	}

	public static int getStreamingPort(int palip, boolean force) {
		return isRemoteConnection(force) ? UiUnitSettings.getRemoteStreamPort(palip) : LOCAL_STREAMING_PORT;
	}

	public static int getBitrate(boolean force) {
		return isRemoteConnection(force) ? UiUnitSettings.getRemoteBitrate() : LOCAL_BITRATE;
	}

	private static boolean isConnected(Context ctx, int type) {
		if (ctx == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only the active network is checked, so a phone with Wi-Fi up but with another network
		// active counts as not on Wi-Fi.
		return info != null && info.isConnected() && info.getType() == type;
	}

	public static boolean isConnectedWifi(Context ctx) {
		return isConnected(ctx, ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isConnectedMobile(Context ctx) {
		return isConnected(ctx, ConnectivityManager.TYPE_MOBILE);
	}
}
