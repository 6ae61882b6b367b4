package dev.paoding.longan.exception;

import io.netty.handler.codec.http.HttpResponseStatus;

/**
 * A failure that carries its own RPC code and HTTP status to the client.
 */
public abstract class CodedException extends SystemException {

    private static final long serialVersionUID = 0L;

    public CodedException(String message) {
        super(message);
    }

    public abstract int getRpcStatusCode();

    @Override
    public abstract HttpResponseStatus getHttpResponseStatus();
}
