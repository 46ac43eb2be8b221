package com.dallario.activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A VAN end on this machine (the code's port, reached through the van.host property) that takes
 * one request and hangs up without answering: what the spec's emptied literals leave no way to
 * answer in the VAN's own framing.
 */
final class LocalVan implements AutoCloseable {
    private final ServerSocket server;
    private final Thread thread;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    LocalVan(int port) throws IOException, InterruptedException {
        System.setProperty("van.host", "127.0.0.1");
        ServerSocket bound = null;
        long end = System.currentTimeMillis() + 15000;
        // Other test runs on this machine may hold the port for a moment.
        while (bound == null) {
            try {
                bound = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        server = bound;
        thread = new Thread(this::serve, "local-van");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        try (Socket socket = server.accept()) {
            socket.setSoTimeout(500);
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[4096];
            try {
                int n;
                while ((n = in.read(buf)) > 0) {
                    synchronized (received) {
                        received.write(buf, 0, n);
                    }
                }
            } catch (SocketTimeoutException quiet) {
                // the request is in: hang up
            }
        } catch (IOException ignored) {
            // closed
        }
    }

    byte[] request() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
