package kd.bos.exception;

import java.io.Serializable;

/** Stand-in for the platform's error code: its message. */
public class ErrorCode implements Serializable {
    private final String message;

    public ErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
