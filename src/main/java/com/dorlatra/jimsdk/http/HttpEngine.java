/*
 * All three public entry points lead into the private enqueue, which reads the saved BootInfo,
 * builds the signed request and queues it on one lazily built OkHttpClient. OkHttp's callback
 * thread reads and parses the body. Every outcome then passes through deliver, which posts it to
 * the main thread and drops it if the owner has been destroyed. Setup failures before any network
 * call are reported the same way, so a caller only ever hears back through onSucceed or onFail.
 * reset() makes the next client() call build a new client.
 */
package com.dorlatra.jimsdk.http;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.Utils;
import com.doo.lat.LatM;
import com.dorlatra.base.utils.SpManager;
import com.dorlatra.jimsdk.http.core.HttpData;
import com.dorlatra.jimsdk.model.BootInfo;
import com.hjq.http.exception.ServerException;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Business requests to the HTTP server the boot race chose (read from the saved BootInfo): a
 * signed JSON POST to "/biz/" + the api's path. The answer is parsed into the type argument of the
 * callback (a String as it is) and delivered on the main thread.
 */
public class HttpEngine {
    /**
     * Volatile so that a reset() on one thread is seen by client() on another; null means a client
     * is built on next use.
     */
    private static volatile OkHttpClient client;

    /**
     * No owner, so the result is delivered whatever state the caller is in by then.
     */
    public static <T> void request(HttpApi api, SimpleHttpCallback<T> callback) {
        enqueue(null, api, callback);
    }

    /**
     * As request(api, callback), but nothing is delivered once the owner is destroyed.
     */
    public static <T> void request(LifecycleOwner owner, HttpApi api, SimpleHttpCallback<T> callback) {
        enqueue(owner, api, callback);
    }

    public static <T> void enqueue(HttpApi api, SimpleHttpCallback<T> callback) {
        enqueue(null, api, callback);
    }

    /**
     * Drops the client with its connections, so the next request starts afresh (after a tenant
     * change).
     */
    public static void reset() {
        // Calls already queued keep running on the old client; only requests made after this see a
        // new one.
        client = null;
    }

    private static OkHttpClient client() {
        // Reads the field once into a local, so a reset() between the check and the return cannot
        // make this method return null.
        OkHttpClient current = client;
        if (current == null) {
            // A server that accepts the connection but sends nothing within 10 seconds fails with
            // an IOException, which reaches onFail.
            current = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();
            client = current;
        }
        return current;
    }

    private static <T> void enqueue(LifecycleOwner owner, HttpApi api, SimpleHttpCallback<T> callback) {
        BootInfo bootInfo = SpManager.getInstance().getBootInfo();
        // Any missing link (no saved boot info, no config, no URL) fails at once on the main
        // thread, with no network call.
        if (bootInfo == null || bootInfo.getConfigInfo() == null || bootInfo.getConfigInfo().getUrl() == null) {
            deliver(owner, () -> callback.onFail(new IllegalStateException("no HTTP server raced yet")));
            return;
        }
        Request request;
        try {
            String path = api.getApi();
            long ts = System.currentTimeMillis();
            // The second argument is the last path segment: "user/login" gives "login", and a path
            // with no '/' gives the whole path, since lastIndexOf returns -1. The value returned
            // is sent as the signature header alongside the same timestamp.
            String signature = LatM.getInstance().isv(Utils.getApp(), path.substring(path.lastIndexOf('/') + 1), path, ts);
            // Gson serializes the api object itself as the JSON body, so the fields of the HttpApi
            // implementation become the request fields.
            request = new Request.Builder().url(bootInfo.getConfigInfo().getUrl() + "/biz/" + path)
                    .addHeader("timestamp", String.valueOf(ts)).addHeader("signature", signature)
                    .post(RequestBody.create(GsonUtils.toJson(api), MediaType.parse("application/json;charset=utf-8"))).build();
        } catch (Exception e) {
            // A failure while building (a null path, a malformed URL, a signing error) goes to
            // onFail instead of being thrown to the caller.
            deliver(owner, () -> callback.onFail(e));
            return;
        }
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(owner, () -> callback.onFail(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Try-with-resources closes the response on every path, including a parse failure.
                try (Response r = response) {
                    if (!r.isSuccessful() || r.body() == null) {
                        throw new IOException("request failed, response=" + r);
                    }
                    // Reading and parsing happen on OkHttp's thread, so only the finished result
                    // crosses to the main thread.
                    T result = parse(r.body().string(), callback);
                    deliver(owner, () -> callback.onSucceed(result));
                } catch (Exception e) {
                    deliver(owner, () -> callback.onFail(e));
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T parse(String body, SimpleHttpCallback<T> callback) throws ServerException {
        Type superclass = callback.getClass().getGenericSuperclass();
        // For an anonymous new SimpleHttpCallback<UserInfo>(listener){} this is UserInfo. When the
        // superclass is not parameterized, the body is returned as a String.
        Type type = superclass instanceof ParameterizedType ? ((ParameterizedType) superclass).getActualTypeArguments()[0] : String.class;
        if (type == String.class) {
            return (T) body;
        }
        T result = GsonUtils.fromJson(body, type);
        // Only HttpData envelopes are checked: a code other than 200 becomes a ServerException
        // carrying the server's message, which goes to onFail.
        if (result instanceof HttpData && ((HttpData<?>) result).getCode() != 200) {
            throw new ServerException(((HttpData<?>) result).getMsg());
        }
        return result;
    }

    private static void deliver(LifecycleOwner owner, Runnable delivery) {
        ThreadUtils.runOnUiThread(() -> {
            // The owner's state is checked on the main thread at delivery time, not when the
            // request was made.
            if (owner == null || owner.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
                delivery.run();
            }
        });
    }
}
