/*
 * Coded exception with a caller message, reported as HTTP 401 Unauthorized.
 */
package dev.paoding.longan.exception;

import io.netty.handler.codec.http.HttpResponseStatus;

public class InvalidTokenException extends CodedException {

    private static final long serialVersionUID = 0L;

    public InvalidTokenException(String message) {
        super(message);
    }
    @Override
    public int getRpcStatusCode() {
        // Hard-coded to 401000, which equals 401 * 1000 but is not computed from the status below.
        return 401000;
    }

    @Override
    public HttpResponseStatus getHttpResponseStatus() {
        return HttpResponseStatus.UNAUTHORIZED;  //401
    }
}
