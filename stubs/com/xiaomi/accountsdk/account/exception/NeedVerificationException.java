// Stand-in for the account SDK's NeedVerificationException: the account uses two-step sign-in;
// the step-1 token and login metadata go back with the code (no token: the code was wrong).
package com.xiaomi.accountsdk.account.exception;

import com.xiaomi.accountsdk.account.data.MetaLoginData;

public class NeedVerificationException extends Exception {
    private final MetaLoginData mMetaLoginData;
    private final String mStep1Token;

    public NeedVerificationException(MetaLoginData metaLoginData, String step1Token) {
        super("step-2 code needed");
        mMetaLoginData = metaLoginData;
        mStep1Token = step1Token;
    }

    public MetaLoginData getMetaLoginData() {
        return mMetaLoginData;
    }

    public String getStep1Token() {
        return mStep1Token;
    }
}
