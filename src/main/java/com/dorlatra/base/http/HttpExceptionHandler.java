package com.dorlatra.base.http;

import com.dorlatra.base.R;
import com.dorlatra.base.utils.ToastUtil;
import com.hjq.http.exception.ServerException;

/**
 * Tells the user a request failed: the server's own message when it gave one, else a general one.
 */
public class HttpExceptionHandler {

    public static void handle(Exception e) {
        if (e instanceof ServerException && e.getMessage() != null) {
            ToastUtil.show(e.getMessage());
        } else {
            ToastUtil.show(R.string.http_request_fail);
        }
    }
}
