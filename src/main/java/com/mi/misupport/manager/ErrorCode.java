/*
 * Integer result codes: real-name verification results (200 and the 4000001–4000009 range),
 * followed by general operation codes (0, -1 and 1184–1186).
 */
package com.mi.misupport.manager;

/**
 * 实名验证查询结果及操作返回码
 */
public class ErrorCode {
    /**
     * 已验证过
     */
    public static final int CERTIFICATION_SUCCESS = 200;
    /**
     * 系统内部错误
     */
    public static final int CERTIFICATION_SYSTEM_INER_ERROR = 4000001;
    /**
     * 参数错误
     */
    public static final int CERTIFICATION_PARAMS_ERROR = 4000004;
    /**
     * 身份证和姓名不匹配
     */
    public static final int CERTIFICATION_IDCARD_NAME_NOT_MATCH = 4000005;
    /**
     * 该身份证已经被其他小米ID绑定过
     */
    public static final int CERTIFICATION_ID_CARD_BOUND_OTHER_XIAOMI_ID = 4000008;
    /**
     * 小米ID已经绑定过其他身份证
     */
    public static final int CERTIFICATION_XIAOMI_ID_BOUND_OTHER_ID_CARD = 4000007;
    /**
     * 没有绑定过实名
     */
    public static final int CERTIFICATION_ID_NOT_BOUND = 4000009;
    /**
     * Operation return codes, kept apart from the certification values above; 0 means success and
     * -1 means a general failure.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_ERROR_NORMAL = -1;
    public static final int CODE_ERROR_XIAOMI_ID_UNBIND = 1184;
    public static final int CODE_ERROR_CHANGE_TIMES_ENOUGH = 1185;
    public static final int CODE_ERROR_CONTROL_UPTO_LIMIT = 1186;
}
