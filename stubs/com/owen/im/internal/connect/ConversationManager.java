package com.owen.im.internal.connect;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.owen.im.internal.connect.db.model.ConversationEntity;
import com.owen.im.internal.listener.ConversationUpdateListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the IM SDK's conversation manager: the operations go to the IM server as messages
 * over the connection (sent off the caller's thread), and the server's answers and pushes keep the
 * conversations here and go to the listeners on the main thread. Each (re)connect asks the server
 * for the whole list.
 */
public class ConversationManager {
    private static final int ACTION_UPDATE = 1;
    private static final int ACTION_REMOVE = 2;
    private static final int ACTION_UNREAD = 3;
    private static final int ACTION_SETTING = 4;

    private final Gson gson = new Gson();
    private final ConnectionManager connection;
    private final List<ConversationUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, ConversationEntity> conversations = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "im-conversation");
        thread.setDaemon(true);
        return thread;
    });

    public ConversationManager(ConnectionManager connection) {
        this.connection = connection;
        connection.addConnectListener(status -> {
            if (status == ConnectionManager.CONNECTED) {
                refreshConversations();
            }
        });
    }

    public void addConversationUpdateListener(ConversationUpdateListener listener) {
        listeners.add(listener);
    }

    public void removeConversationUpdateListener(ConversationUpdateListener listener) {
        listeners.remove(listener);
    }

    /** Asks the server for the whole list; while not connected, the next connect does it. */
    public void refreshConversations() {
        sender.execute(() -> {
            if (connection.isConnected()) {
                send(ACTION_UPDATE, message("sync"));
            }
        });
    }

    /**
     * Status 0 clears the unread counts, 1 marks the conversation unread; with notify the server
     * pushes the change to every session (this one included).
     */
    public void setUnreadStatus(ConversationEntity conversation, int status, boolean notify) {
        JsonObject message = message("setUnread", conversation.getPeerUid(), conversation.getDialogType());
        message.addProperty("status", status);
        message.addProperty("notify", notify);
        sendLater(ACTION_UNREAD, message);
    }

    public void setMute(String targetId, int dialogType, boolean mute) {
        JsonObject message = message("setMute", targetId, dialogType);
        message.addProperty("value", mute);
        sendLater(ACTION_SETTING, message);
    }

    public void setTop(String targetId, int dialogType, boolean top) {
        JsonObject message = message("setTop", targetId, dialogType);
        message.addProperty("value", top);
        sendLater(ACTION_SETTING, message);
    }

    public void deleteConversation(String targetId, int dialogType) {
        sendLater(ACTION_REMOVE, message("delete", targetId, dialogType));
    }

    /** Unread messages of the conversations that are not muted, marked-unread ones included. */
    public int getTotalUnreadCount() {
        int total = 0;
        for (ConversationEntity conversation : conversations.values()) {
            if (!conversation.isMute()) {
                total += conversation.getUnreadCount() + conversation.getMarkedUnread();
            }
        }
        return total;
    }

    /** Handles a message of the server (called on the connection's reading thread). */
    public void onMessage(JsonObject message) {
        String type = message.get("type").getAsString();
        if ("conversation".equals(type)) {
            int action = message.get("action").getAsInt();
            List<ConversationEntity> data = gson.fromJson(message.get("data"), new TypeToken<List<ConversationEntity>>() { }.getType());
            if (message.has("all") && message.get("all").getAsBoolean()) {
                conversations.clear();
            }
            for (ConversationEntity conversation : data) {
                String key = conversation.getChatType() + ":" + conversation.getPeerUid();
                if (action == ACTION_REMOVE) {
                    conversations.remove(key);
                } else {
                    conversations.put(key, conversation);
                }
            }
            main.post(() -> {
                for (ConversationUpdateListener listener : listeners) {
                    listener.onConversationChanged(action, data);
                }
            });
        } else if ("contact".equals(type)) {
            String userId = message.get("userId").getAsString();
            String contact = message.get("contact").getAsString();
            main.post(() -> {
                for (ConversationUpdateListener listener : listeners) {
                    listener.onContactChanged(userId, contact);
                }
            });
        } else if ("fail".equals(type)) {
            fail(message.get("action").getAsInt(), message.get("msg").getAsString());
        }
    }

    private JsonObject message(String type) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        return message;
    }

    private JsonObject message(String type, String peerUid, int dialogType) {
        JsonObject message = message(type);
        message.addProperty("peerUid", peerUid);
        message.addProperty("dialogType", dialogType);
        return message;
    }

    private void sendLater(int action, JsonObject message) {
        sender.execute(() -> send(action, message));
    }

    private void send(int action, JsonObject message) {
        if (!connection.send(message)) {
            fail(action, connection.isConnected() ? "send failed" : "not connected");
        }
    }

    private void fail(int action, String msg) {
        main.post(() -> {
            for (ConversationUpdateListener listener : listeners) {
                listener.onFail(action, msg);
            }
        });
    }
}
