/*
 * Holds the server list and the navigation config as plain data, and getEndpoints filters the list
 * by protocol into a new list on every call. getHttpEndpoints is the same filter fixed to "http";
 * the TCP race calls getEndpoints("tcp"). Only imServers has a setter here. navigationMeta and the
 * nested types' fields have none, so they keep their defaults (null, 0, false) unless something
 * writes the private fields. The nested types expose their values through getters and toString
 * only.
 */
package com.dradario.network.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The IM server list of an app, as the navigation service returns it: every server with the
 * protocols it serves, and the navigation config (log and record addresses, detection switch).
 */
public class IMServerListEntity {
    /**
     * May be null until set; getEndpoints treats null as an empty list.
     */
    private List<IMServerEndpoint> imServers;
    private NavigationMeta navigationMeta;

    public List<IMServerEndpoint> getImServers() {
        return imServers;
    }

    public void setImServers(List<IMServerEndpoint> imServers) {
        this.imServers = imServers;
    }

    /**
     * The servers that serve "http"; never null.
     */
    public List<IMServerEndpoint> getHttpEndpoints() {
        return getEndpoints("http");
    }

    /**
     * The servers that serve the given protocol; never null.
     */
    public List<IMServerEndpoint> getEndpoints(String protocol) {
        // A fresh list each call, so callers may reorder or change it without touching imServers;
        // it is empty when nothing matches.
        List<IMServerEndpoint> result = new ArrayList<>();
        if (imServers != null) {
            for (IMServerEndpoint endpoint : imServers) {
                // Null entries and entries with a null protocol list are skipped. contains uses
                // equals, so the match is exact and case-sensitive: "tcp" does not match "TCP". A
                // server listing both "http" and "tcp" appears in both filtered lists.
                if (endpoint != null && endpoint.getProtocols() != null && endpoint.getProtocols().contains(protocol)) {
                    result.add(endpoint);
                }
            }
        }
        return result;
    }

    public NavigationMeta getNavigationMeta() {
        return navigationMeta;
    }

    @Override
    public String toString() {
        return "IMServerListEntity{imServers=" + imServers + ", navigationMeta=" + navigationMeta + '}';
    }

    /**
     * One server entry. The TCP race reads active to decide whether the server races at all, and
     * weight to choose its group, where higher weights race first.
     */
    public static class IMServerEndpoint {
        private String serverId;
        private String ip;
        private int port;
        private int weight;
        private int load;
        private long latency;
        private boolean active;
        private List<String> protocols;

        public String getServerId() {
            return serverId;
        }

        public String getIp() {
            return ip;
        }

        public int getPort() {
            return port;
        }

        public int getWeight() {
            return weight;
        }

        public int getLoad() {
            return load;
        }

        public long getLatency() {
            return latency;
        }

        public boolean isActive() {
            return active;
        }

        public List<String> getProtocols() {
            return protocols;
        }

        @Override
        public String toString() {
            return "IMServerEndpoint{serverId=" + serverId + ", ip=" + ip + ", port=" + port + ", weight=" + weight
                    + ", load=" + load + ", latency=" + latency + ", active=" + active + ", protocols=" + protocols + '}';
        }
    }

    /**
     * Wraps only the config; getConfig returns null when no config was filled in.
     */
    public static class NavigationMeta {
        private NavigationConfig config;

        public NavigationConfig getConfig() {
            return config;
        }

        @Override
        public String toString() {
            return "NavigationMeta{config=" + config + '}';
        }
    }

    public static class NavigationConfig {
        private List<String> loganUrls;
        private List<String> sentryUrls;
        private boolean enableNetworkDetect;

        public List<String> getLoganUrls() {
            return loganUrls;
        }

        public List<String> getSentryUrls() {
            return sentryUrls;
        }

        public boolean isEnableNetworkDetect() {
            return enableNetworkDetect;
        }

        @Override
        public String toString() {
            return "NavigationConfig{loganUrls=" + loganUrls + ", sentryUrls=" + sentryUrls + ", enableNetworkDetect=" + enableNetworkDetect + '}';
        }
    }
}
