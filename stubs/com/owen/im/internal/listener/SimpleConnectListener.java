package com.owen.im.internal.listener;

/**
 * Stand-in (IM SDK): a connect listener that ignores every status unless overridden.
 */
public class SimpleConnectListener implements ConnectListener {
    @Override
    public void onConnectStatusChanged(int status) {
    }
}
