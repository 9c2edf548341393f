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
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The IM TCP endpoint of the server stand-in. Frames are a 4-byte length and UTF-8 JSON. The
 * client opens with {"type":"hello","pub":...}; the endpoint answers with its own P-256 key and a
 * proof (HMAC-SHA256 of "dorlatra-im-handshake" under SHA-256 of the ECDH secret).
 */
public class ImEndpoint {
    static final String PROOF_LABEL = "dorlatra-im-handshake";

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
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            JsonObject hello = JsonParser.parseString(readFrame(in)).getAsJsonObject();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair keyPair = generator.generateKeyPair();
            PublicKey clientKey = KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(hello.get("pub").getAsString())));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(clientKey, true);
            byte[] key = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            JsonObject reply = new JsonObject();
            reply.addProperty("type", "hello");
            reply.addProperty("pub", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
            reply.addProperty("proof", Base64.getEncoder().encodeToString(mac.doFinal(PROOF_LABEL.getBytes(StandardCharsets.UTF_8))));
            writeFrame(out, reply.toString());
            while (true) {
                readFrame(in);
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (Exception e) {
            System.out.println("stand-in IM session ended: " + e);
        }
    }

    static String readFrame(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > (1 << 20)) {
            throw new IOException("bad frame length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static synchronized void writeFrame(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }
}
