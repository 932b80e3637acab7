package com.mi.misupport.signal;

/**
 * Signal返回码
 */
public class SignalCode {

    /**
     * Zero means success; every other value here is an error code.
     */
    public static final int SUCCESS = 0;

    /**
     *call: Invalid parameters for request
     */
    public static final int ERR_CODE_ILLEGAL_INPUT_PARA = 10001;

    /**
     *call: Missing important info
     */
    public static final int ERR_CODE_MISSING_IMPORTANT_INFO = 10002;


    /**
     * 验证码错误或者过期
     */
    public static final int MISMATCHED_CAPTCHA = 1181;
}
