/*
 * Copies bytes in one direction, reading from incoming and writing to outgoing in chunks of up to
 * 500 bytes, until end of stream, an error, or active turning false. On end of stream or error it
 * closes both sockets, which makes the paired worker's blocked read or write fail so it ends as
 * well. It then reports its id to the parent so the parent drops it.
 */
package com.selsalin.vedo.proxy;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class TcpToTlsProxyThread extends Thread {

    Socket incoming = null;
    private Socket outgoing = null;
    private TcpToTlsProxy _parent;
    private int _id;
    /**
     * Tested only between reads, so clearing it does not interrupt a blocked read; closing
     * incoming does.
     */
    public boolean active = true;

    TcpToTlsProxyThread (Socket _in, Socket _out, TcpToTlsProxy parent, int id) {
        incoming = _in;
        outgoing = _out;
        _parent = parent;
        _id = id;
    }

    public void run() {
        int numberRead;
        byte[] buffer = new byte[500];
        try {
            OutputStream toClient = outgoing.getOutputStream();
            InputStream fromClient = incoming.getInputStream();
            while (active == true) {
                numberRead = fromClient.read(buffer);
                if (numberRead == -1) {
                    incoming.close();
                    outgoing.close();
                    active = false;
                }
                else
                    toClient.write(buffer, 0, numberRead);
            }
        } catch (Exception e) {
            try {
                if (incoming != null)
                    incoming.close();
            } catch (Exception f)
            {}
            try {
                if (outgoing != null)
                    outgoing.close();
            } catch (Exception f)
            {}
            active = false;
        }
        if (_parent != null) {
            _parent.remove_id(_id);
        }
        _parent = null;
    }
}
