package com.dorlatra.jimsdk.http;

/**
 * The callback a request is given. Unless overridden, it hands the outcome on to its listener.
 * The type argument of the (anonymous) subclass is the type the answer is parsed into.
 */
public class SimpleHttpCallback<T> extends HttpListener<T> {
    private final HttpListener<T> listener;

    public SimpleHttpCallback(HttpListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public void onSucceed(T result) {
        listener.onSucceed(result);
    }

    @Override
    public void onFail(Exception e) {
        listener.onFail(e);
    }
}
