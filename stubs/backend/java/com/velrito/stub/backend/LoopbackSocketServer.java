/*
 * Part of the backend stand-in: a websocket server on loopback (the app websocket's, the Janus gateway's) whose start
 * can be waited for; a failure to start (the port taken) is thrown there. Its log lines carry the server's name.
 */
package com.velrito.stub.backend;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.server.WebSocketServer;

abstract class LoopbackSocketServer extends WebSocketServer {
    private final String name;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    LoopbackSocketServer(String name, int port, List<Draft> drafts) {
        super(new InetSocketAddress("127.0.0.1", port), drafts);
        this.name = name;
        setReuseAddr(true);
        setConnectionLostTimeout(30);
    }

    void startAndWait() throws Exception {
        start();
        started.await();
        if (failure != null) throw failure;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
            started.countDown();
        }
        log("error: " + ex);
    }

    void log(String text) {
        System.out.println("[" + name + "] " + text);
    }
}
