package com.dradario.network.https;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * TLS for the race clients. The racing servers are reached by IP, so their certificates cannot be
 * checked against a host name; the clients accept them as they are.
 */
public class HttpsManager {
    private static final HttpsManager INSTANCE = new HttpsManager();

    private final X509TrustManager trustManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };
    private SSLContext sslContext;

    public static HttpsManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initRemoteCertificate() throws Exception {
        if (sslContext == null) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            sslContext = context;
        }
    }

    public void ignoreOkHttpHttpsVerify(OkHttpClient.Builder builder) {
        try {
            initRemoteCertificate();
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
            builder.hostnameVerifier((hostname, session) -> true);
        } catch (Exception e) {
            throw new IllegalStateException("TLS setup failed", e);
        }
    }
}
