/*
 * Holds the shared scheduler, the pending scheduled run and two error-code builders; the refresh
 * task reads the executor and records each new ScheduledFuture through the static accessors.
 */
package com.dorlatra.base.racing.enterprise;

import com.logan.code.ErrorCodeBuilder;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public class EnterpriseManager {
    public ScheduledExecutorService executor;
    public ScheduledFuture<?> future;
    public String tag = "";


    public volatile ErrorCodeBuilder errorCodeBuilder = null;
    public volatile ErrorCodeBuilder fallbackErrorCodeBuilder = null;

    public static ScheduledExecutorService getExecutor(EnterpriseManager manager) {
        return manager.executor;
    }

    /**
     * Stores the future and returns it unchanged, so a schedule call can be stored inside one
     * expression.
     */
    public static ScheduledFuture setFuture(EnterpriseManager manager, ScheduledFuture future) {
        manager.future = future;
        return future;
    }
}
