package kd.tmc.fbp.common.exception;

import kd.bos.exception.ErrorCode;

/** Stand-in for the treasury library's business exception: the message is the error code's, formatted with the args. */
public class TmcBizException extends RuntimeException {
    public TmcBizException(ErrorCode errorCode, Object... args) {
        super(args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
    }
}
