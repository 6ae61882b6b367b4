/*
 * Coded exception that carries a caller message and is reported as HTTP 403 Forbidden.
 */
package dev.paoding.longan.exception;

import io.netty.handler.codec.http.HttpResponseStatus;

public class AuthorizationException extends CodedException {

    private static final long serialVersionUID = 0L;

    public AuthorizationException(String message) {
        super(message);
    }

    @Override
    public int getRpcStatusCode() {
        // The RPC code is the HTTP code times 1000, here 403 * 1000 = 403000.
        return getHttpResponseStatus().code() * 1000;
    }

    @Override
    public HttpResponseStatus getHttpResponseStatus() {
        return HttpResponseStatus.FORBIDDEN;  //403
    }
}
