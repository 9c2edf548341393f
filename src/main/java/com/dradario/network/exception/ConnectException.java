package com.dradario.network.exception;

import com.dradario.network.entity.ConnectErrorEntity;

/**
 * A failed connect-config build; it carries the error entity with the code and the failures.
 */
public class ConnectException extends RuntimeException {
    private final ConnectErrorEntity connectError;

    public ConnectException(String message, ConnectErrorEntity connectError) {
        super(message);
        this.connectError = connectError;
    }

    public ConnectErrorEntity getConnectError() {
        return connectError;
    }

    @Override
    public String toString() {
        return "ConnectException{message=" + getMessage() + ", connectError=" + connectError + '}';
    }
}
