package kd.bos.exception;

import java.io.Serializable;

/** Stand-in for the platform's error code: a code and its message (a format for the exception's args). */
public class ErrorCode implements Serializable {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
