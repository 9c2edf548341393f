package com.dradario.network.entity;

/**
 * A navigation node: an address that HTTPDNS gave for the region's navigation domain.
 */
public class NavigationNodeEntity {
    private final String ip;
    private final int port;

    public NavigationNodeEntity(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return ip + ":" + port;
    }
}
