package com.dorlatra.base.http.api;

import com.dorlatra.jimsdk.http.HttpApi;

/**
 * Adds a web shortcut (no id) or changes the name and URL of one; the answer is the saved entry.
 */
public class QuickWebSaveApi implements HttpApi {
    private String id;
    private String name;
    private String url;

    public QuickWebSaveApi setId(String id) {
        this.id = id;
        return this;
    }

    public QuickWebSaveApi setName(String name) {
        this.name = name;
        return this;
    }

    public QuickWebSaveApi setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public String getApi() {
        return "quickWeb/v1/save";
    }
}
