package com.dradario.network;

import com.logan.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps connect configs fresh. Every build calls start(), but only the first call starts the
 * rounds; each round rebuilds, fresh, the config of every app whose IM server list is cached.
 */
public class ConnectConfigUpdater {
    private static final String TAG = "NetWork->ConnectConfigUpdater";
    private final AtomicBoolean started = new AtomicBoolean(false);

    public void start() {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "ConnectConfigUpdater");
            thread.setDaemon(true);
            return thread;
        });
        long minutes = BuildConfig.CONNECT_CONFIG_UPDATE_MINUTES;
        scheduler.scheduleWithFixedDelay(this::refreshAll, minutes, minutes, TimeUnit.MINUTES);
        Logger.info(TAG, "started, every " + minutes + " minutes");
    }

    private void refreshAll() {
        ConnectConfigManager manager = ConnectConfigManager.getInstance();
        for (String appId : IMServerListManager.getInstance().getCachedAppIds()) {
            try {
                manager.freshConnectConfig(appId, manager.detectRegion(), true);
            } catch (Exception e) {
                Logger.warn(TAG, "refresh failed, appId=" + appId + ", e=" + e);
            }
        }
    }
}
