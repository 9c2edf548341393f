package com.dorlatra.base.http.api;

import com.dorlatra.jimsdk.http.HttpApi;

/**
 * The words the text filter checks for.
 */
public class SensitiveWordsApi implements HttpApi {

    @Override
    public String getApi() {
        return "system/v1/sensitiveWords";
    }
}
