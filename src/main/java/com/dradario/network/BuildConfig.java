package com.dradario.network;

/**
 * Build settings of the network module, written by hand (no Gradle here). Every address points
 * at this machine, where the server stand-in answers.
 */
public final class BuildConfig {
    public static final boolean USE_NO_PROXY = true;

    /**
     * HTTPDNS services raced for the navigation domain: base URL, user id, access key, secret.
     */
    public static final String[][] HTTP_DNS_SERVICES = {
            {"http://127.0.0.1:18080", "10086", "dorlatra-ak", "dorlatra-dns-secret"},
    };

    /**
     * Navigation domain of a region; %s is the region in lower case.
     */
    public static final String NAVIGATION_DOMAIN = "nav-%s.dorlatra.test";

    public static final int NAVIGATION_PORT = 18080;

    /**
     * Fallback TCP endpoints of each region: region, then its endpoints.
     */
    public static final String[][] FALLBACK_ENDPOINTS = {
            {"CN", "127.0.0.1:18190"},
            {"US", "127.0.0.1:18191"},
            {"EU", "127.0.0.1:18192"},
            {"AP", "127.0.0.1:18193"},
    };

    /**
     * Minutes between two rounds of the connect-config updater.
     */
    public static final long CONNECT_CONFIG_UPDATE_MINUTES = 30;

    private BuildConfig() {
    }
}
