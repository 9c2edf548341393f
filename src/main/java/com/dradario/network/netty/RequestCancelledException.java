package com.dradario.network.netty;

import java.io.IOException;

/**
 * Thrown by {@link NettyHttpClient} when the request was cancelled before it finished.
 */
public class RequestCancelledException extends IOException {
    public RequestCancelledException(String message) {
        super(message);
    }
}
