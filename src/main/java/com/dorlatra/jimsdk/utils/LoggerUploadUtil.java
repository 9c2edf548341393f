/*
 * Sends the stack trace asynchronously, fire-and-forget: failures are only logged, and the answer
 * is discarded.
 */
package com.dorlatra.jimsdk.utils;

import android.util.Log;

import com.logan.LoganHelper;
import com.logan.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads an error with its stack trace to the log-upload address the navigation config gave.
 */
public class LoggerUploadUtil {
    /**
     * One client reused for every upload, so connections are pooled across calls.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static void upload(Throwable e) {
        String url = LoganHelper.getUploadUrl();
        // Without an address the error is only logged as a warning, and nothing is sent.
        if (url == null) {
            Logger.warn("LoggerUploadUtil", "no upload url, e=" + e);
            return;
        }
        RequestBody body = RequestBody.create(Log.getStackTraceString(e), MediaType.parse("text/plain;charset=utf-8"));
        CLIENT.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException failure) {
                Logger.warn("LoggerUploadUtil", "upload failed, e=" + failure);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing releases the connection; a non-2xx answer is neither logged nor retried.
                response.close();
            }
        });
    }
}
