package com.owen.im;

import com.owen.im.internal.connect.ConnectionManager;

/**
 * Stand-in for the IM SDK (it is the client of an IM server that cannot be had here): it
 * connects to the IM TCP endpoint of the server stand-in.
 */
public class OIM {
    private static final OIM INSTANCE = new OIM();
    private final ConnectionManager connectionManager = new ConnectionManager(message -> { });

    public static OIM getInstance() {
        return INSTANCE;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public String getSessionId() {
        return connectionManager.getSessionId();
    }
}
