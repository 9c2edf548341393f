package com.owen.im.internal.listener;

/**
 * Stand-in (IM SDK): told of the connection status, on the main thread: 0 connecting, 1 connected,
 * 2 failed.
 */
public interface ConnectListener {
    void onConnectStatusChanged(int status);
}
