package com.dorlatra.base.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The online status of users, by uid, as the IM server last reported it.
 */
public class OnlineStatusHelper {
    private static final OnlineStatusHelper INSTANCE = new OnlineStatusHelper();

    private final Map<String, Boolean> online = new ConcurrentHashMap<>();

    public static OnlineStatusHelper getInstance() {
        return INSTANCE;
    }

    public void setOnline(boolean isOnline, String uid) {
        if (uid != null) {
            online.put(uid, isOnline);
        }
    }
}
