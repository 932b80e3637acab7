// Stand-in for the account SDK's MetaLoginData: the opaque login metadata a two-step challenge
// hands out and the step-2 login sends back.
package com.xiaomi.accountsdk.account.data;

public class MetaLoginData {
    private final String mSign;

    public MetaLoginData(String sign) {
        mSign = sign;
    }

    public String getSign() {
        return mSign;
    }
}
