package com.mi.misupport.action;

/**
 * 协助相关
 */
public class AssistanceAction {

    //返回上一页面
    public static final int ACTION_BACK = 2000;

    //启动验证码页面
    public static final int ACTION_START_VALIDATE = 2001;

    //远程控制页面
    public static final int ACTION_REMOTE_CONTROL = 2002;
}
