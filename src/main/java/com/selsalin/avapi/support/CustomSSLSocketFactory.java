/*
 * Decorates another SSLSocketFactory so that every socket it creates has its enabled TLS versions
 * widened to those preferred versions the socket supports. Every createSocket variant delegates
 * first and then passes the result through enableProtocols, while the cipher-suite queries go
 * straight to the delegate.
 */
package com.selsalin.avapi.support;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps an SSLSocketFactory and enables the preferred TLS versions, when supported, on every
 * socket it creates.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {
	private static final List<String> PREFERRED_PROTOCOLS = Arrays.asList("TLSv1.1", "TLSv1.2", "TLSv1.3");

	private final SSLSocketFactory delegate;

	public CustomSSLSocketFactory(SSLSocketFactory _delegate) {
		this.delegate = _delegate;
	}

	/**
	 * The supported protocols that are already enabled or are preferred, in supported order.
	 */
	public static String[] getPreferredProtocols(String[] enabled, String[] supported) {
		// Filtering over supported keeps setEnabledProtocols from receiving a name the socket
		// would reject, and keeping the enabled ones means nothing already on is turned off.
		// Example: enabled {TLSv1, TLSv1.2} with supported {SSLv3, TLSv1, TLSv1.1, TLSv1.2} gives
		// {TLSv1, TLSv1.1, TLSv1.2}.
		List<String> enabled_list = Arrays.asList(enabled);
		ArrayList<String> res = new ArrayList<String>();
		for (String p : supported) {
			if (enabled_list.contains(p) || PREFERRED_PROTOCOLS.contains(p))
				res.add(p);
		}
		return res.toArray(new String[res.size()]);
	}

	private Socket enableProtocols(Socket s) {
		// A socket that is not an SSLSocket is returned unchanged.
		if (s instanceof SSLSocket) {
			SSLSocket ssl = (SSLSocket) s;
			ssl.setEnabledProtocols(getPreferredProtocols(ssl.getEnabledProtocols(), ssl.getSupportedProtocols()));
		}
		return s;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return enableProtocols(delegate.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return enableProtocols(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableProtocols(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableProtocols(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableProtocols(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableProtocols(delegate.createSocket(address, port, localAddress, localPort));
	}
}
