package com.obririo.voip;

/**
 * Base of the framework's own failures. Unchecked, so sync and remote code can pass it up
 * through methods that declare nothing.
 */
public class CommonException extends RuntimeException {

    public CommonException() {
        super();
    }

    public CommonException(String message) {
        super(message);
    }

    public CommonException(Throwable cause) {
        super(cause);
    }

    public CommonException(String message, Throwable cause) {
        super(message, cause);
    }
}
