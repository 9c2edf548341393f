package com.logan;

import android.text.TextUtils;

/**
 * Holds the address that logs are uploaded to. The navigation config sets it after a successful
 * race.
 */
public class LoganHelper {

    private static volatile String uploadUrl;

    public static void updateUploadUrl(String url) {
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            throw new IllegalArgumentException("invalid Logan upload url: " + url);
        }
        uploadUrl = url;
    }

    public static String getUploadUrl() {
        return uploadUrl;
    }
}
