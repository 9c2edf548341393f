/*
 * A request for the tenant's group activity settings. Result carries an enable flag and a day
 * count, which SpManager stores as JSON.
 */
package com.dorlatra.base.http.api;

import com.dorlatra.jimsdk.http.HttpApi;

/**
 * The group activity settings of the tenant.
 */
public class GroupActiveConfigurationApi implements HttpApi {

    @Override
    public String getApi() {
        return "group/v1/activeConfiguration";
    }

    public static class Result {
        private boolean enable;
        private int activeDays;
    }
}
