/*
 * Stateless helpers: a China check from the default time zone, URL building and trailing-slash
 * trimming for server addresses, and a one-line summary of race metrics for logs.
 */
package com.dradario.network.util;

import com.dradario.network.race.base.EnhancedRaceResult;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Helpers of the network module: region check, server addresses and race metrics.
 */
public class Utils {
    /**
     * Zones are matched by exact ID, so another zone with the same offset does not count as China.
     */
    private static final List<String> CHINA_TIME_ZONES = Arrays.asList("Asia/Shanghai", "Asia/Chongqing", "Asia/Harbin", "Asia/Urumqi", "PRC");

    /**
     * The device counts as in China when its time zone is one of China's.
     */
    public static boolean isInChina() {
        return CHINA_TIME_ZONES.contains(TimeZone.getDefault().getID());
    }

    public static boolean isHttpsNodeType(String nodeType) {
        return "https".equalsIgnoreCase(nodeType);
    }

    public static String buildServerUrl(String address, boolean https) {
        if (address.startsWith("http://") || address.startsWith("https://")) {
            return address;
        }
        return (https ? "https://" : "http://") + address;
    }

    public static String normalizeUrl(String url) {
        String result = url.trim();
        // Removes every trailing slash after trimming, so " a// " becomes "a"; a string of only
        // slashes becomes empty.
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static String formatMetrics(String tag, EnhancedRaceResult.Metrics metrics) {
        // A null metrics object still gives a line that names the tag.
        if (metrics == null) {
            return tag + ": no metrics";
        }
        return tag + ": tasks=" + metrics.getTaskCount() + ", failed=" + metrics.getFailedCount()
                + ", timedOut=" + metrics.isTimedOut() + ", winner=" + metrics.getWinnerTag() + ", elapsed=" + metrics.getElapsedMs() + "ms";
    }
}
