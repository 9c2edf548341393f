/*
 * Immutable holder of the numeric status, the reason phrase and the body decoded as UTF-8. A
 * non-2xx status arrives here too, not as an exception.
 */
package com.dradario.network.netty;

/**
 * Status and body of a response read by {@link NettyHttpClient}.
 */
public class CustomHttpResponse {
    private final int statusCode;
    private final String statusMessage;
    private final String content;

    public CustomHttpResponse(int statusCode, String statusMessage, String content) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getContent() {
        return content;
    }
}
