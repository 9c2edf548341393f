package com.dradario.network.entity;

/**
 * The envelope of every server answer: a code, a message and the data.
 */
public class HttpDataEntity<T> {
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
