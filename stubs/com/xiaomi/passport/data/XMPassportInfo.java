// Stand-in for the passport SDK's XMPassportInfo: who asks for user info, taken from the device's
// "com.xiaomi" account (null when there is none).
package com.xiaomi.passport.data;

import android.accounts.Account;
import android.content.Context;

import com.xiaomi.passport.accountmanager.MiAccountManager;

public class XMPassportInfo {
    private final String mUserId;

    private XMPassportInfo(String userId) {
        mUserId = userId;
    }

    public static XMPassportInfo build(Context context, String serviceId) {
        Account account = MiAccountManager.get(context).getXiaomiAccount();
        return account == null ? null : new XMPassportInfo(account.name);
    }

    public String getUserId() {
        return mUserId;
    }
}
