// Stand-in for the account SDK's AccountInfo: what a successful login issues for one service.
package com.xiaomi.accountsdk.account.data;

public class AccountInfo {
    private final String mUserId;
    private final String mEncryptedUserId;
    private final String mPassToken;
    private final String mServiceToken;
    private final String mSecurity;
    private final String mPsecurity;
    private final String mAutoLoginUrl;

    public AccountInfo(String userId, String encryptedUserId, String passToken,
            String serviceToken, String security, String psecurity, String autoLoginUrl) {
        mUserId = userId;
        mEncryptedUserId = encryptedUserId;
        mPassToken = passToken;
        mServiceToken = serviceToken;
        mSecurity = security;
        mPsecurity = psecurity;
        mAutoLoginUrl = autoLoginUrl;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getEncryptedUserId() {
        return mEncryptedUserId;
    }

    public String getPassToken() {
        return mPassToken;
    }

    public String getServiceToken() {
        return mServiceToken;
    }

    public String getSecurity() {
        return mSecurity;
    }

    public String getPsecurity() {
        return mPsecurity;
    }

    public String getAutoLoginUrl() {
        return mAutoLoginUrl;
    }
}
