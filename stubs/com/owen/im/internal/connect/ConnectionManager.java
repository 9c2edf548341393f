package com.owen.im.internal.connect;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.owen.im.internal.listener.ConnectListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import standin.ImWire;

/**
 * Stand-in for the IM SDK's connection: connects to the first IM TCP endpoint of the list that
 * completes the handshake of {@link ImWire}, then reads the server's messages until the
 * connection ends. Status goes to the connect listeners on the main thread.
 */
public class ConnectionManager {
    public static final int CONNECTING = 0;
    public static final int CONNECTED = 1;
    public static final int FAILED = 2;

    private final List<ConnectListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Consumer<JsonObject> onMessage;
    private volatile Socket socket;
    private volatile DataOutputStream out;
    private volatile byte[] key;
    private volatile String sessionId;

    public ConnectionManager(Consumer<JsonObject> onMessage) {
        this.onMessage = onMessage;
    }

    public void addConnectListener(ConnectListener listener) {
        listeners.add(listener);
    }

    public void removeConnectListener(ConnectListener listener) {
        listeners.remove(listener);
    }

    public String getSessionId() {
        return sessionId;
    }

    /** Drops the current connection and connects to the new list. */
    public synchronized void updateTcpList(List<String> tcpList) {
        close();
        Thread thread = new Thread(() -> connect(tcpList), "im-connection");
        thread.setDaemon(true);
        thread.start();
    }

    private void connect(List<String> tcpList) {
        notifyStatus(CONNECTING);
        for (String address : tcpList) {
            Socket s = new Socket();
            try {
                int colon = address.lastIndexOf(':');
                s.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 5000);
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream output = new DataOutputStream(s.getOutputStream());
                KeyPair keyPair = ImWire.newKeyPair();
                JsonObject hello = new JsonObject();
                hello.addProperty("type", "hello");
                hello.addProperty("pub", ImWire.publicKey(keyPair));
                ImWire.writeFrame(output, hello.toString());
                JsonObject reply = JsonParser.parseString(ImWire.readFrame(in)).getAsJsonObject();
                byte[] agreed = ImWire.agree(keyPair, reply.get("pub").getAsString());
                if (!ImWire.proof(agreed).equals(reply.get("proof").getAsString())) {
                    throw new IllegalStateException("handshake proof mismatch");
                }
                socket = s;
                out = output;
                key = agreed;
                sessionId = reply.get("sessionId").getAsString();
                notifyStatus(CONNECTED);
                read(s, in, agreed);
                return;
            } catch (Exception e) {
                try {
                    s.close();
                } catch (Exception ignored) {
                    // not open
                }
            }
        }
        notifyStatus(FAILED);
    }

    private void read(Socket s, DataInputStream in, byte[] agreed) {
        try {
            while (true) {
                onMessage.accept(JsonParser.parseString(ImWire.open(agreed, ImWire.readFrame(in))).getAsJsonObject());
            }
        } catch (Exception e) {
            if (socket == s) {
                socket = null;
                notifyStatus(FAILED);
            }
        }
    }

    public boolean isConnected() {
        return socket != null;
    }

    /** Sends a message to the server; false when not connected. */
    public boolean send(JsonObject message) {
        DataOutputStream output = out;
        byte[] current = key;
        if (socket == null || output == null) {
            return false;
        }
        try {
            ImWire.writeFrame(output, ImWire.seal(current, message.toString()));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private synchronized void close() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (Exception ignored) {
                // already closed
            }
        }
    }

    private void notifyStatus(int status) {
        main.post(() -> {
            for (ConnectListener listener : listeners) {
                listener.onConnectStatusChanged(status);
            }
        });
    }
}
