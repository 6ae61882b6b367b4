/*
 * Coded exception with a caller message, reported as HTTP 404 Not Found.
 */
package dev.paoding.longan.exception;

import io.netty.handler.codec.http.HttpResponseStatus;

public class MethodNotFoundException extends CodedException {

    private static final long serialVersionUID = 0L;

    public MethodNotFoundException(String message) {
        super(message);
    }

    @Override
    public int getRpcStatusCode() {
        // Hard-coded to 404000, equal to 404 * 1000, so it must be kept in step if the status
        // changes.
        return 404000;
    }

    @Override
    public HttpResponseStatus getHttpResponseStatus() {
        return HttpResponseStatus.NOT_FOUND;
    }
}
