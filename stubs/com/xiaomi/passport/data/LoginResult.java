// Stand-in for the passport SDK's LoginResult: one login's outcome as LoginBaseTask builds it,
// the account (on success) or an error code with what the next step needs (captcha url, step-2
// data and token, notification url). The service and user ids are taken but not kept.
package com.xiaomi.passport.data;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.MetaLoginData;

public class LoginResult {
    private final AccountInfo mAccountInfo;
    private final int mError;
    private final String mCaptchaUrl;
    private final MetaLoginData mMetaLoginDataStep2;
    private final String mStep1Token;
    private final String mNotificationUrl;

    public LoginResult(AccountInfo accountInfo, int error) {
        this(accountInfo, error, null, null, null);
    }

    public LoginResult(AccountInfo accountInfo, int error, String serviceId, String userId,
            String encryptedUserId) {
        this(accountInfo, error, serviceId, userId, encryptedUserId, null, null, null);
    }

    public LoginResult(AccountInfo accountInfo, int error, String serviceId, String userId,
            String encryptedUserId, String captchaUrl, MetaLoginData metaLoginDataStep2,
            String step1Token) {
        this(accountInfo, error, serviceId, userId, encryptedUserId, captchaUrl,
                metaLoginDataStep2, step1Token, null);
    }

    public LoginResult(AccountInfo accountInfo, int error, String serviceId, String userId,
            String encryptedUserId, String captchaUrl, MetaLoginData metaLoginDataStep2,
            String step1Token, String notificationUrl) {
        mAccountInfo = accountInfo;
        mError = error;
        mCaptchaUrl = captchaUrl;
        mMetaLoginDataStep2 = metaLoginDataStep2;
        mStep1Token = step1Token;
        mNotificationUrl = notificationUrl;
    }

    public AccountInfo getAccountInfo() {
        return mAccountInfo;
    }

    public int getError() {
        return mError;
    }

    public String getCaptchaUrl() {
        return mCaptchaUrl;
    }

    public MetaLoginData getMetaLoginDataStep2() {
        return mMetaLoginDataStep2;
    }

    public String getStep1Token() {
        return mStep1Token;
    }

    public String getNotificationUrl() {
        return mNotificationUrl;
    }
}
