/*
 * A request for a user's contact groups. setUserUid returns this for chaining, and the endpoint
 * path is fixed.
 */
package com.dorlatra.base.http.api;

import com.dorlatra.jimsdk.http.HttpApi;

/**
 * The contact groups of a user.
 */
public class ContactGroupApi implements HttpApi {
    private String userUid;

    public ContactGroupApi setUserUid(String userUid) {
        this.userUid = userUid;
        return this;
    }

    @Override
    public String getApi() {
        return "contact/v1/groups";
    }
}
