package com.dorlatra.base.http.api;

import com.dorlatra.jimsdk.http.HttpApi;

/**
 * Deletes a web shortcut; the answer says whether it was removed.
 */
public class QuickWebDeleteApi implements HttpApi {
    private String id;
    private String type;

    public QuickWebDeleteApi setId(String id) {
        this.id = id;
        return this;
    }

    public QuickWebDeleteApi setType(String type) {
        this.type = type;
        return this;
    }

    @Override
    public String getApi() {
        return "quickWeb/v1/delete";
    }
}
