package com.dorlatra.jimsdk.http;

/**
 * Receives the outcome of a request. The base does nothing, so a caller overrides only what it
 * needs.
 */
public class HttpListener<T> {

    public void onSucceed(T result) {
    }

    public void onFail(Exception e) {
    }
}
