package com.mi.misupport.action;

/**
 * 验证相关
 */
public class CertificationAction {

    //查询认证状态
    public static final int ACTION_QUERY_CERTIFICATION_STATE = 1000;

    //验证并绑定
    public static final int ACTION_ID_VERIFY_BIND = 1001;

    //验证并解绑
    public static final int ACTION_ID_VERIFY_UNBIND = 1002;
}
