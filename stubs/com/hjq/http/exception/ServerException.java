// Stand-in for EasyHttp's ServerException: an error the server reported, carried as a message.
package com.hjq.http.exception;

public class ServerException extends Exception {

    public ServerException(String message) {
        super(message);
    }
}
