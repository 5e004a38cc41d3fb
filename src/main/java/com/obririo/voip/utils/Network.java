package com.obririo.voip.utils;

import java.io.IOException;
import java.net.ServerSocket;

public final class Network {
    private Network() {
    }

    /**
     * Lets the system pick a free local port by binding port 0, then releases it. Returns 0
     * (any port) if no socket can be bound.
     */
    public static int findFreePort() {
        ServerSocket socket = null;
        try {
            socket = new ServerSocket(0);
            socket.setReuseAddress(true);
            return socket.getLocalPort();
        } catch (IOException e) {
            return 0;
        } finally {
            Streams.silentClose(socket);
        }
    }
}
