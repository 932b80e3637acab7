// Stand-in for the account SDK's InvalidCredentialException: a wrong password, with the captcha
// url when the account asks for a captcha.
package com.xiaomi.accountsdk.account.exception;

public class InvalidCredentialException extends Exception {
    private final String mCaptchaUrl;

    public InvalidCredentialException(String message, String captchaUrl) {
        super(message);
        mCaptchaUrl = captchaUrl;
    }

    public String getCaptchaUrl() {
        return mCaptchaUrl;
    }
}
