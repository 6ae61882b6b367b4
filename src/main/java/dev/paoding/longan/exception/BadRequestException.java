/*
 * Coded exception with the fixed message "unexpected json data", reported as HTTP 400.
 */
package dev.paoding.longan.exception;

import io.netty.handler.codec.http.HttpResponseStatus;

public class BadRequestException extends CodedException {

    private static final long serialVersionUID = 0L;

    public BadRequestException() {
        super("unexpected json data");
    }

    @Override
    public int getRpcStatusCode() {
        // The RPC code is derived from the HTTP status: 400 * 1000 = 400000.
        return getHttpResponseStatus().code() * 1000;
    }

    @Override
    public HttpResponseStatus getHttpResponseStatus() {
        return HttpResponseStatus.BAD_REQUEST;
    }
}
