package com.dorlatra.jimsdk.http.core;

import com.dradario.network.entity.HttpDataEntity;

/**
 * The envelope of a business answer: code, message and data (the same envelope the network
 * module reads).
 */
public class HttpData<T> extends HttpDataEntity<T> {
}
