// Stand-in for the account SDK's NeedCaptchaException: the login needs a captcha (none was sent
// or it was wrong); the image is fetched from the captcha url.
package com.xiaomi.accountsdk.account.exception;

public class NeedCaptchaException extends Exception {
    private final String mCaptchaUrl;

    public NeedCaptchaException(String captchaUrl) {
        super("captcha needed");
        mCaptchaUrl = captchaUrl;
    }

    public String getCaptchaUrl() {
        return mCaptchaUrl;
    }
}
