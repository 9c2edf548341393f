package com.dorlatra.jimsdk.http.core;

/**
 * The envelope of a business answer: code, message and data.
 */
public class HttpData<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
