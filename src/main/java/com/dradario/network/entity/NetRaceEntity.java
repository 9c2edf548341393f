package com.dradario.network.entity;

import java.util.UUID;

/**
 * One server taking part in a race: its address, the kind of node it came from and its weight.
 * Each entity carries its own trace id, sent with its requests.
 */
public class NetRaceEntity {
    private String url;
    private final String nodeType;
    private final int weight;
    private final String traceId = UUID.randomUUID().toString();

    public NetRaceEntity(String url, String nodeType, int weight) {
        this.url = url;
        this.nodeType = nodeType;
        this.weight = weight;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNodeType() {
        return nodeType;
    }

    public String getTraceId() {
        return traceId;
    }

    @Override
    public String toString() {
        return "NetRaceEntity{url=" + url + ", nodeType=" + nodeType + ", weight=" + weight + ", traceId=" + traceId + '}';
    }
}
