/*
 * Shares one MutableLiveData per string key across the app. The channel is created on first
 * request, so a poster and its observers using the same key meet on the same object.
 */
package com.dorlatra.base.utils;

import androidx.lifecycle.MutableLiveData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * App-wide events: one MutableLiveData per key.
 */
public class LiveDataBus {
    private static final LiveDataBus INSTANCE = new LiveDataBus();
    private final Map<String, MutableLiveData<Object>> channels = new ConcurrentHashMap<>();

    public static LiveDataBus get() {
        return INSTANCE;
    }

    public MutableLiveData<Object> with(String key) {
        // computeIfAbsent on a ConcurrentHashMap is atomic, so two threads asking for a new key at
        // once get the same instance.
        return channels.computeIfAbsent(key, k -> new MutableLiveData<>());
    }
}
