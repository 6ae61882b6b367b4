/*
 * Coded exception that carries a caller-supplied message and is reported as HTTP 400 Bad Request.
 */
package dev.paoding.longan.exception;

import io.netty.handler.codec.http.HttpResponseStatus;

public class ConstraintViolationException extends CodedException {

    private static final long serialVersionUID = 0L;

    public ConstraintViolationException(String message) {
        super(message);
    }

    @Override
    public int getRpcStatusCode() {
        // Status times 1000, so 400 gives RPC code 400000, the same as BadRequestException.
        return getHttpResponseStatus().code() * 1000;
    }

    @Override
    public HttpResponseStatus getHttpResponseStatus() {
        return HttpResponseStatus.BAD_REQUEST;
    }
}
