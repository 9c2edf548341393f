/*
 * Parses "host:port" and connects with a 5 s connect timeout and a 5 s read timeout. It sends a
 * hello frame with the app id and a fresh P-256 public key, then reads one reply frame holding the
 * server's key and proof. Both sides hash the ECDH secret with SHA-256, and the HMAC of
 * PROOF_LABEL under that key must equal the reply's proof. Every failure becomes a
 * ConnectException with type "20". The race executor's cancel() closes the socket so blocked I/O
 * ends, and a cancelled task throws without recording a failure.
 */
package com.dradario.network.race;

import android.util.Base64;

import com.dradario.network.entity.ConnectErrorEntity;
import com.dradario.network.entity.RaceTcpResultEntity;
import com.dradario.network.race.base.BaseRaceTask;
import com.dradario.network.race.base.RaceFailure;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Races one IM TCP endpoint: connects, and agrees a key with the server by ECDH (P-256). The
 * endpoint wins only when the server proves it holds the same key. Frames are a 4-byte length
 * followed by UTF-8 JSON.
 */
public class RaceTcpByECDHTask extends BaseRaceTask<RaceTcpResultEntity> {
  public static final String PROOF_LABEL = "dorlatra-im-handshake";
  public final String appId;
  public final String address;
  public volatile Socket socket;
  public volatile boolean cancelled;

  public RaceTcpByECDHTask(String appId, String address, int priority, ConnectErrorEntity error) {
    super(priority, error);
    this.appId = appId;
    this.address = address;
  }

  @Override
  public RaceTcpResultEntity execute() throws Exception {
    // lastIndexOf splits correctly for hosts that contain colons: "::1:443" gives host "::1" and
    // port 443. An address with no colon gives -1, and substring throws before the try.
    int colon = address.lastIndexOf(':');
    String host = address.substring(0, colon);
    int port = Integer.parseInt(address.substring(colon + 1));
    try (Socket s = new Socket()) {
      // Published before connecting so cancel() can close it. The check below catches a cancel
      // that came before the socket was visible.
      socket = s;
      if (cancelled) {
        throw updateConnectError("20", "TcpRace cancelled, address= " + address, false);
      }
      s.connect(new InetSocketAddress(host, port), 5000);
      // Applies to every frame read below, so a silent server fails after 5 s, well inside the
      // race's 10 s.
      s.setSoTimeout(5000);
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(new ECGenParameterSpec("secp256r1"));
      KeyPair keyPair = generator.generateKeyPair();
      JSONObject hello = new JSONObject();
      hello.put("type", "hello");
      hello.put("appId", appId);
      // The key is sent in its X.509 encoding as Base64 without line breaks; the server's key is
      // decoded from the same form.
      hello.put("pub", Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP));
      writeFrame(new DataOutputStream(s.getOutputStream()), hello.toString());
      JSONObject reply = new JSONObject(readFrame(new DataInputStream(s.getInputStream())));
      PublicKey serverKey = KeyFactory.getInstance("EC").generatePublic(
          new X509EncodedKeySpec(Base64.decode(reply.getString("pub"), Base64.NO_WRAP)));
      byte[] key = deriveKey(keyPair, serverKey);
      // The 32-byte HMAC must match byte for byte. MessageDigest.isEqual takes the same time
      // wherever the bytes differ.
      if (!MessageDigest.isEqual(proof(key), Base64.decode(reply.optString("proof"), Base64.NO_WRAP))) {
        throw updateConnectError("20", "TcpRace failed, handshake proof mismatch, address= " + address);
      }
      // urlList stays null here; RaceWithTcp builds the full list around the winner's url.
      return new RaceTcpResultEntity(address, null);
    } catch (Exception e) {
      // Exceptions built by updateConnectError pass through unchanged, so they are not recorded a
      // second time.
      if (e instanceof com.dradario.network.exception.ConnectException) {
        throw e;
      }
      // When cancel() closes the socket, the blocked I/O throws and ends up here. The flag turns
      // that into an unrecorded cancellation instead of a failure.
      if (cancelled) {
        throw updateConnectError("20", "TcpRace cancelled, address= " + address, false);
      }
      throw updateConnectError("20", "TcpRace failed, address= " + address + ", e= " + e);
    }
  }

  /**
   * Both sides get the same 32 bytes: the SHA-256 of the raw shared secret.
   */
  public static byte[] deriveKey(KeyPair own, PublicKey peer) throws Exception {
    KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
    agreement.init(own.getPrivate());
    agreement.doPhase(peer, true);
    return MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
  }

  /**
   * Lets the server show that it holds the derived key without sending the key: the HMAC-SHA256 of
   * the fixed label, keyed with it.
   */
  public static byte[] proof(byte[] key) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(PROOF_LABEL.getBytes(StandardCharsets.UTF_8));
  }

  public static void writeFrame(DataOutputStream out, String text) throws Exception {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    out.writeInt(bytes.length);
    out.write(bytes);
    out.flush();
  }

  public static String readFrame(DataInputStream in) throws Exception {
    int length = in.readInt();
    // The length is checked before allocating. A negative length or one over 1048576 fails, so a
    // bad header cannot ask for a huge array.
    if (length < 0 || length > (1 << 20)) {
      throw new IllegalStateException("bad frame length " + length);
    }
    byte[] bytes = new byte[length];
    // Blocks until all bytes arrive; end of stream or the 5 s read timeout throws instead.
    in.readFully(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  @Override
  public void cancel() {
    // The flag is set before closing, so the catch block already sees it when the close makes the
    // blocked I/O throw.
    cancelled = true;
    Socket s = socket;
    if (s != null) {
      try {
        s.close();
      } catch (Exception ignored) {
        // already closed
      }
    }
  }

  @Override
  public List<RaceFailure> getFailureList() {
    return connectError.getTcpFailure();
  }

  @Override
  public String getTag() {
    return address;
  }
}
