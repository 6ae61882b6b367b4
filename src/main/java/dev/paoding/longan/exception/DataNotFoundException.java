/*
 * Coded exception with a caller message, reported as HTTP 500 and not 404.
 */
package dev.paoding.longan.exception;

import io.netty.handler.codec.http.HttpResponseStatus;

public class DataNotFoundException extends CodedException {

    private static final long serialVersionUID = 0L;

    public DataNotFoundException(String message) {
        super(message);
    }

    @Override
    public int getRpcStatusCode() {
        // Hard-coded rather than computed from getHttpResponseStatus, so changing the status
        // leaves this at 500404.
        return 500404;
    }

    @Override
    public HttpResponseStatus getHttpResponseStatus() {
        return HttpResponseStatus.INTERNAL_SERVER_ERROR;
    }
}
