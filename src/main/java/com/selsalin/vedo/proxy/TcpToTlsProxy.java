/*
 * Listens on a local address and port and, for each accepted client, opens a connection to a fixed
 * remote host and port, plain or TLS, then relays bytes both ways with a pair of
 * TcpToTlsProxyThread workers. In TLS mode the trust store holds only two CA certificates read
 * from app assets, so the remote server must chain to one of them. run does setup and then the
 * accept loop on this thread. stopProxy, called from another thread, clears serverActive and
 * closes the server socket to end that loop. thread_pool maps worker ids to live workers, is
 * shared with the workers through remove_id and is guarded by its own lock.
 */
package com.selsalin.vedo.proxy;

import android.content.res.AssetManager;
import android.util.Log;

import com.selsalin.avapi.support.CustomSSLSocketFactory;
import com.quanenix.sec.MainApplication;
import com.quanenix.sec.support.AppSecGlobals;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class TcpToTlsProxy extends Thread {

    /**
     * Set true only after the server socket binds; stopProxy clears it, and the accept loop tests
     * it after each accepted or failed connection.
     */
    private boolean serverActive = false;
    private int localPort = -1;
    private String localAddress;
    private int remotePort = -1;
    private String remoteHost = "";
    private boolean ssl = false;
    /**
     * Grows by two per accepted connection and is reset only in the constructor, so worker ids
     * stay distinct for the proxy's life.
     */
    private Integer thread_counter = 0;
    private final HashMap<Integer, TcpToTlsProxyThread> thread_pool = new HashMap<>();
    private ServerSocket server = null;

    public TcpToTlsProxy (int _localport, String _local_address, int _remoteport, String _remotehost, boolean _ssl) {
        localPort = _localport;
        localAddress = _local_address;
        remotePort = _remoteport;
        remoteHost = _remotehost;
        ssl = _ssl;
        Log.i(AppSecGlobals.TAG_NETWORK, "[PROXY] CREATING Proxy Server - local:" + localAddress + "/" + localPort
                + " remote:" + remoteHost + "/" + remotePort + " ssl:" + ssl);
        thread_counter = 0;
        thread_pool.clear();
    }

    public void run () {
        Log.i(AppSecGlobals.TAG_NETWORK, "[PROXY] STARTING Proxy Server");

        SocketFactory socketfactory = null;

        SSLSocketFactory sslsocketfactory = null;
        // If any step of building the TLS factory throws, run returns before binding, so the proxy
        // never listens and serverActive stays false.
        if (ssl == true) {
            try {
                // Load the 1024 and 2048 bit CA certificates from the assets
                AssetManager mngr = AppSecGlobals.appContext.getAssets();
                InputStream caInput;
                InputStream caNewInput;
                // The asset pair is picked by application type; if either file cannot be opened,
                // open throws and run returns through the catch below.
                if (MainApplication.APPLICATION_TYPE == MainApplication.APP_TYPE.VEDO) {
                    caInput = mngr.open("selsalin.1024.crt");
                    caNewInput = mngr.open("selsalin.2048.crt");
                } else {
                    caInput = mngr.open("elite.1024.crt");
                    caNewInput = mngr.open("elite.2048.crt");
                }

                Certificate ca = null;
                Certificate caNew = null;
                try {
                    ca = CertificateFactory.getInstance("X.509").generateCertificate(caInput);
                    caNew = CertificateFactory.getInstance("X.509").generateCertificate(caNewInput);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    caInput.close();
                    caNewInput.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with a null stream gives an empty key store, which then takes the two CA
                // entries under distinct aliases.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);
                keyStore.setCertificateEntry("ca-new", caNew);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, tmf.getTrustManagers(), null);

                sslsocketfactory = context.getSocketFactory();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        else
            socketfactory = SocketFactory.getDefault();

        try {
            // A backlog of 0 lets the platform pick its default queue length; a bad address or a
            // busy port ends run here, before the loop.
            server = new ServerSocket(localPort, 0, InetAddress.getByName(localAddress));
            Log.d(AppSecGlobals.TAG_NETWORK, "[PROXY] Proxy Server address: " + server.getInetAddress().getHostAddress());
        } catch (IOException e) {
            Log.e(AppSecGlobals.TAG_NETWORK, "[PROXY] Proxy Server error: " + e.getMessage());
            return;
        }
        serverActive = true;

        while (serverActive == true) {
            Socket incoming = null;
            try {
                // Blocks until a client connects; when stopProxy closes the socket this throws,
                // the IOException catch logs it and the loop re-tests serverActive.
                incoming = server.accept();
                Socket outgoing;
                if (ssl == true) {
                    // One remote connection is opened per accepted client; the TLS handshake runs
                    // implicitly on the first read or write of the socket.
                    outgoing = sslsocketfactory.createSocket(remoteHost, remotePort);
                    String preferred_protocols[] = CustomSSLSocketFactory.getPreferredProtocols(((SSLSocket)outgoing).getEnabledProtocols(),
                            ((SSLSocket)outgoing).getSupportedProtocols());
                    ((SSLSocket)outgoing).setEnabledProtocols (preferred_protocols);

                    // Two passes drop every suite whose name starts with the DHE-RSA AES-256-GCM
                    // prefix: the first counts the keepers to size the array, the second copies
                    // them. For example, five supported suites with one match give a four-entry
                    // array.
                    String cipher_suites[] = ((SSLSocket)outgoing).getSupportedCipherSuites();
                    int i, j;
                    for (i = 0, j = 0; i < cipher_suites.length; i++) {
                        if (!cipher_suites[i].startsWith ("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384"))
                            j++;
                    }
                    String new_cipher_suites[] = new String[j];
                    for (i = 0, j = 0; i < cipher_suites.length; i++) {
                        if (!cipher_suites[i].startsWith ("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384")) {
                            new_cipher_suites[j++] = cipher_suites[i];
                        }
                    }
                    ((SSLSocket)outgoing).setEnabledCipherSuites (new_cipher_suites);
                }
                else
                    outgoing = socketfactory.createSocket(remoteHost, remotePort);

                thread_counter++;
                // Each connection takes two consecutive ids from thread_counter. This thread
                // copies client to remote and the next one copies remote to client. The ids key
                // thread_pool, so remove_id can drop each thread when its copy loop ends; each is
                // put there, under its lock, before it starts, so one that ends at once is dropped.
                TcpToTlsProxyThread thread1 = new TcpToTlsProxyThread(incoming, outgoing, this, thread_counter);
                synchronized (thread_pool) { thread_pool.put (thread_counter, thread1); }
                thread1.start();

                thread_counter++;
                TcpToTlsProxyThread thread2 = new TcpToTlsProxyThread(outgoing, incoming, this, thread_counter);
                synchronized (thread_pool) { thread_pool.put (thread_counter, thread2); }
                thread2.start();
            }
            catch (java.net.UnknownHostException e) {
                Log.w(AppSecGlobals.TAG_NETWORK, "[PROXY] Proxy Server error in loop: " + "Unknown Host - " + remoteHost);
                try { if (incoming != null) incoming.close(); } catch (IOException f) {}
            }
            catch (IOException e) {
                Log.i(AppSecGlobals.TAG_NETWORK, "[PROXY] Proxy Server error in loop: " + e.getMessage());
                try { if (incoming != null) incoming.close(); } catch (IOException f) {}
            }
        }
        try {
            server.close();
        } catch(IOException e) {
        }
        // On shutdown every relay thread still registered is marked inactive and the socket it
        // reads closed, so a thread blocked in read ends too.
        synchronized (thread_pool) {
            Iterator it = thread_pool.entrySet().iterator();
            while (it.hasNext()) {
                TcpToTlsProxyThread thread;
                Map.Entry pair = (Map.Entry) it.next();
                thread = (TcpToTlsProxyThread) pair.getValue();
                if (thread != null) {
                    thread.active = false;
                    // A worker's incoming is the socket it reads from: the client for the first of
                    // a pair, the remote for the second, so both sockets of each pair get closed.
                    try { thread.incoming.close(); } catch (IOException e) {}
                }
                it.remove(); // avoids a ConcurrentModificationException
            }
            thread_pool.clear();
        }
        Log.i(AppSecGlobals.TAG_NETWORK, "[PROXY] Proxy Server CLOSED");
    }

    /**
     * Only clears the flag and closes the listener; run does the worker cleanup once its loop
     * ends.
     */
    public void stopProxy () {
        serverActive = false;

        try {
            if (server != null)
                server.close();
        } catch (IOException e) {
        }
        Log.i(AppSecGlobals.TAG_NETWORK, "[PROXY] STOPPING Proxy Server");
    }

    /**
     * Called by each worker as it finishes; an id that is absent, such as one already cleared at
     * shutdown, is ignored.
     */
    public void remove_id (int _id) {
        if (thread_pool != null) {
            synchronized (thread_pool) {
                TcpToTlsProxyThread thread = thread_pool.remove (_id);
                if (thread != null)
                    thread.active = false;
            }
        }
    }
}
