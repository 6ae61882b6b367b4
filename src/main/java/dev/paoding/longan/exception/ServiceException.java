package dev.paoding.longan.exception;

/**
 * An application's own error: the client receives its code and message, with HTTP status 500.
 */
public class ServiceException extends SystemException {

    private static final long serialVersionUID = 0L;

    private final int code;

    public ServiceException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
