package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.util.UUID;

/**
 * The IM TCP endpoint of the server stand-in, speaking {@link ImWire}: it answers the client's
 * hello with its key, the proof and a session id, then hands the client's sealed messages to
 * {@link ImArea}, which answers and pushes through the session.
 */
public class ImEndpoint {
    private final StandInServer server;
    private final int port;
    private ServerSocket serverSocket;

    ImEndpoint(StandInServer server, int port) {
        this.server = server;
        this.port = port;
    }

    void start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread session = new Thread(() -> serve(socket), "stand-in-im-session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "stand-in-im-accept");
        accept.setDaemon(true);
        accept.start();
    }

    void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void serve(Socket socket) {
        ImArea.Session session = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            JsonObject hello = JsonParser.parseString(ImWire.readFrame(in)).getAsJsonObject();
            KeyPair keyPair = ImWire.newKeyPair();
            byte[] key = ImWire.agree(keyPair, hello.get("pub").getAsString());
            JsonObject reply = new JsonObject();
            reply.addProperty("type", "hello");
            reply.addProperty("pub", ImWire.publicKey(keyPair));
            reply.addProperty("proof", ImWire.proof(key));
            reply.addProperty("sessionId", UUID.randomUUID().toString());
            ImWire.writeFrame(out, reply.toString());
            session = new ImArea.Session(out, key);
            server.im.sessions.add(session);
            while (true) {
                server.im.handle(session, JsonParser.parseString(ImWire.open(key, ImWire.readFrame(in))).getAsJsonObject());
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (Exception e) {
            System.out.println("stand-in IM session ended: " + e);
        } finally {
            server.im.sessions.remove(session);
        }
    }
}
