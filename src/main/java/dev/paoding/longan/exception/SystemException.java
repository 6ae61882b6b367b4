package dev.paoding.longan.exception;

import io.netty.handler.codec.http.HttpResponseStatus;

/**
 * An unchecked failure of the framework; answered with 500 unless a subclass says otherwise.
 */
public class SystemException extends RuntimeException {

    private static final long serialVersionUID = 0L;

    public SystemException(String message, Throwable cause) {
        super(message, cause);
    }

    public SystemException(String message) {
        super(message);
    }

    public HttpResponseStatus getHttpResponseStatus() {
        return HttpResponseStatus.INTERNAL_SERVER_ERROR;
    }
}
