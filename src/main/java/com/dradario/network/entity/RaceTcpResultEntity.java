package com.dradario.network.entity;

import java.util.List;

/**
 * The winning TCP endpoint ("ip:port") and every active TCP endpoint of the list.
 */
public class RaceTcpResultEntity {
    private String url;
    private List<String> urlList;

    public RaceTcpResultEntity(String url, List<String> urlList) {
        this.url = url;
        this.urlList = urlList;
    }

    public String getUrl() {
        return url;
    }

    public List<String> getUrlList() {
        return urlList;
    }

    @Override
    public String toString() {
        return "RaceTcpResultEntity{url=" + url + ", urlList=" + urlList + '}';
    }
}
