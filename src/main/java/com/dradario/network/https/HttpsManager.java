/*
 * A process-wide singleton that builds one TLS context lazily. initRemoteCertificate creates it
 * once under the instance lock from the platform's default trust store. applyOkHttpHttpsVerify
 * calls it before giving the socket factory and trust manager to an OkHttp builder, so callers
 * need no separate init step.
 */
package com.dradario.network.https;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * TLS for the race clients: one context for every race task, checking the server's certificate
 * against the platform's trusted authorities. OkHttp keeps its own host name check.
 */
public class HttpsManager {
    private static final HttpsManager INSTANCE = new HttpsManager();

    private X509TrustManager trustManager;
    private SSLContext sslContext;

    public static HttpsManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initRemoteCertificate() throws Exception {
        if (sslContext == null) {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted authorities.
            factory.init((KeyStore) null);
            X509TrustManager platform = (X509TrustManager) factory.getTrustManagers()[0];
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{platform}, new SecureRandom());
            // The fields are assigned only after init succeeds, so a failure leaves sslContext
            // null and the next call tries again.
            trustManager = platform;
            sslContext = context;
        }
    }

    public void applyOkHttpHttpsVerify(OkHttpClient.Builder builder) {
        try {
            initRemoteCertificate();
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        } catch (Exception e) {
            // Turns any setup failure into an unchecked exception, so the builder's caller needs
            // no throws clause.
            throw new IllegalStateException("TLS setup failed", e);
        }
    }
}
