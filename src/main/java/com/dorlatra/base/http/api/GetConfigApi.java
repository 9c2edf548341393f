package com.dorlatra.base.http.api;

import com.dorlatra.jimsdk.http.HttpApi;

/**
 * The system config of the tenant.
 */
public class GetConfigApi implements HttpApi {
    private final String projectId = "";

    @Override
    public String getApi() {
        return "system/v2/getSystemConfig";
    }
}
