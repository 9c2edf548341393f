package com.owen.im;

import com.owen.im.internal.connect.ConnectionManager;
import com.owen.im.internal.connect.ConversationManager;

/**
 * Stand-in for the IM SDK (it is the client of an IM server that cannot be had here): it
 * connects to the IM TCP endpoint of the server stand-in and hands the server's messages to its
 * conversation manager.
 */
public class OIM {
    private static final OIM INSTANCE = new OIM();
    private final ConnectionManager connectionManager = new ConnectionManager(message -> getConversationManager().onMessage(message));
    private final ConversationManager conversationManager = new ConversationManager(connectionManager);

    public static OIM getInstance() {
        return INSTANCE;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public ConversationManager getConversationManager() {
        return conversationManager;
    }

    public String getSessionId() {
        return connectionManager.getSessionId();
    }
}
