/*
 * Carries the outcome of the HTTP race. url and urlEntity name the winning server and urlList the
 * addresses; all three are set by the caller. groupMessageInterval and tenantCode have only
 * getters, so they stay 0 and null unless their private fields are filled.
 */
package com.dradario.network.entity;

import java.util.List;

/**
 * The system config that the winning HTTP server answered, with the server's address.
 */
public class RaceHttpResultEntity {
    private String url;
    /**
     * Keeps the winning entity next to url, so its trace id and node type stay reachable from the
     * result.
     */
    private NetRaceEntity urlEntity;
    private List<String> urlList;
    private int groupMessageInterval;
    private String tenantCode;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public NetRaceEntity getUrlEntity() {
        return urlEntity;
    }

    public void setUrlEntity(NetRaceEntity urlEntity) {
        this.urlEntity = urlEntity;
    }

    public void setUrlList(List<String> urlList) {
        this.urlList = urlList;
    }

    public int getGroupMessageInterval() {
        return groupMessageInterval;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    @Override
    public String toString() {
        return "RaceHttpResultEntity{url=" + url + ", urlList=" + urlList + ", groupMessageInterval=" + groupMessageInterval + ", tenantCode=" + tenantCode + '}';
    }
}
