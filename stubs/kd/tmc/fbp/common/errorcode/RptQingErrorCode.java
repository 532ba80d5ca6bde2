package kd.tmc.fbp.common.errorcode;

import kd.bos.exception.ErrorCode;

/** Stand-in for the treasury library's report error codes (the date range checks). */
public class RptQingErrorCode {

    public ErrorCode DEFINEDATE_NULL() {
        return new ErrorCode("自定义日期范围的开始日期和结束日期不能为空。");
    }

    public ErrorCode BEGINDATE_AFTER() {
        return new ErrorCode("开始日期不能晚于结束日期。");
    }
}
