package com.doo.lat;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the app's native security library (a JNI library that cannot be had here):
 * isv signs a request and dis decrypts server data, with the scheme of {@link LatScheme} that the
 * server stand-in shares.
 */
public class LatM {
    private static final LatM INSTANCE = new LatM();

    public static LatM getInstance() {
        return INSTANCE;
    }

    public String isv(Application application, String name, String path, long timestamp) throws Exception {
        return LatScheme.sign(name, path, timestamp);
    }

    public String dis(Context context, String cipherText) throws Exception {
        return LatScheme.decrypt(cipherText);
    }
}
