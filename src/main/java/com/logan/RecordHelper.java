/*
 * Reports errors: each call logs the record, then, if a DSN has been set, posts it as a JSON
 * object to that address asynchronously through one shared OkHttp client. The DSN is a static
 * volatile field shared by all callers, and updateDsn must run before any record leaves the
 * device; until then records only reach the log.
 */
package com.logan;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Error records: each record is posted as JSON to the DSN that the navigation config names.
 * Without a DSN a record is only logged.
 */
public class RecordHelper {

    private static final String TAG = "Logan->RecordHelper";
    private static volatile String dsn;
    private static final RecordHelper INSTANCE = new RecordHelper();
    private final OkHttpClient client = new OkHttpClient();

    public static RecordHelper getInstance() {
        return INSTANCE;
    }

    public static void updateDsn(String newDsn) {
        // An empty value or one not starting with "http" throws and keeps the previous DSN.
        if (TextUtils.isEmpty(newDsn) || !newDsn.startsWith("http")) {
            throw new IllegalArgumentException("invalid dsn: " + newDsn);
        }
        dsn = newDsn;
    }

    public void recordError(String tag, String exception, String errorMessage, String fullCode, String sessionId) {
        Logger.error(TAG, "recordError, tag=" + tag + ", code=" + fullCode + ", message=" + errorMessage + ", e=" + exception);
        // The volatile field is read once, so the empty check and the request use the same value
        // even if updateDsn runs meanwhile.
        String target = dsn;
        if (TextUtils.isEmpty(target)) {
            return;
        }
        try {
            JSONObject record = new JSONObject();
            record.put("tag", tag);
            record.put("exception", exception);
            record.put("errorMessage", errorMessage);
            record.put("code", fullCode);
            record.put("sessionId", sessionId);
            RequestBody body = RequestBody.create(record.toString(), MediaType.parse("application/json;charset=utf-8"));
            // enqueue returns at once; the outcome arrives on an OkHttp worker thread, and a
            // failed upload is only logged, never retried.
            client.newCall(new Request.Builder().url(target).post(body).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.warn(TAG, "recordError upload failed, e=" + e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Closing the response releases its connection; the body is not read.
                    response.close();
                }
            });
        } catch (Exception e) {
            // JSON errors and request-building errors, such as a DSN the URL parser refuses, are
            // logged here instead of reaching the caller.
            Logger.warn(TAG, "recordError failed, e=" + e);
        }
    }
}
