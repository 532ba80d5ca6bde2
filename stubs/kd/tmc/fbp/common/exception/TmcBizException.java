package kd.tmc.fbp.common.exception;

import kd.bos.exception.ErrorCode;

/** Stand-in for the treasury library's business exception: the message is the error code's. */
public class TmcBizException extends RuntimeException {
    public TmcBizException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }
}
