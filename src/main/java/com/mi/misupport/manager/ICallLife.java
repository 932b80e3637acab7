/*
 * Contract for a captcha exchange during a call: implementers request and submit a captcha, get
 * told of acceptance, assignment and verification results as int codes, and hear about local or
 * remote hang-up.
 */
package com.mi.misupport.manager;

import android.content.Context;

public interface ICallLife {
    /**
     * 接受到验证码
     */
    void onCaptchaAccepted();
    /**
     * 验证码分配结果
     * @param resCode
     */
    void onCaptchaAssigned(int resCode);
    /**
     * 验证码成功或失败
     */
    void onCaptchaVerified(int result);
    /**
     * 请求验证码
     */
    void requestCaptcha(Context context,String destinationPhoneNumber);
    /**
     * 验证码提交中
     */
    void verifyCaptcha(Context context,String captcha);
    /**
     * 通话挂断
     */
    void onHangUpCall();

    /**
     * 对方挂断
     */
    void onRemoteHangUpCall();

}
