package com.dorlatra.jimsdk.http;

/**
 * A business request: its path under the HTTP server's "/biz/". Its non-transient fields are the
 * JSON body.
 */
public interface HttpApi {
    String getApi();
}
