// Stand-in for the passport SDK's AccountHelper: the logins that return an STS (auto-login) url,
// by password, by step-2 code and by pass token, answered by the XMPassport stand-in.
package com.xiaomi.passport.utils;

import com.xiaomi.accountsdk.account.XMPassport;
import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.account.data.MetaLoginData;
import com.xiaomi.accountsdk.account.exception.InvalidCredentialException;
import com.xiaomi.accountsdk.account.exception.InvalidUserNameException;
import com.xiaomi.accountsdk.account.exception.NeedCaptchaException;
import com.xiaomi.accountsdk.account.exception.NeedNotificationException;
import com.xiaomi.accountsdk.account.exception.NeedVerificationException;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.InvalidResponseException;

import java.io.IOException;

public class AccountHelper {

    public static AccountInfo getStsUrlByPassword(String userId, String password,
            String serviceId, String captcha, String captchaIck)
            throws IOException, InvalidResponseException, InvalidCredentialException,
            InvalidUserNameException, NeedVerificationException, NeedCaptchaException,
            AccessDeniedException, AuthenticationFailureException, NeedNotificationException {
        return XMPassport.loginByPassword(userId, serviceId, null, password, captcha, captchaIck,
                null, true);
    }

    public static AccountInfo getStsUrlByStep2(String userId, String code,
            MetaLoginData metaLoginData, boolean dontTrustThisDevice, String step1Token,
            String serviceId) throws NeedVerificationException, IOException,
            AccessDeniedException, AuthenticationFailureException, InvalidResponseException {
        return XMPassport.loginByStep2(userId, serviceId, null, code, metaLoginData,
                !dontTrustThisDevice, step1Token);
    }

    public static AccountInfo getStsUrlByPassToken(String userId, String passToken,
            String serviceId) throws InvalidUserNameException, InvalidCredentialException {
        return XMPassport.loginByPassToken(userId, passToken, serviceId);
    }
}
