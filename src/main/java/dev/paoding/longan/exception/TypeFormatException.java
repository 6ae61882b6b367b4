/*
 * Coded exception that carries a caller message and is reported as HTTP 400 Bad Request.
 */
package dev.paoding.longan.exception;

import io.netty.handler.codec.http.HttpResponseStatus;

public class TypeFormatException extends CodedException {

    private static final long serialVersionUID = 0L;

    public TypeFormatException(String message) {
        super(message);
    }

    @Override
    public int getRpcStatusCode() {
        // Fixed RPC code 411, not the 400000 that status times 1000 would give.
        return 411;
    }

    @Override
    public HttpResponseStatus getHttpResponseStatus() {
        return HttpResponseStatus.BAD_REQUEST;
    }
}
