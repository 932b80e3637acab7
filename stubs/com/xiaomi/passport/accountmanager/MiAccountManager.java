// Stand-in for the passport SDK's account manager: the device's "com.xiaomi" accounts, read and
// added through the system AccountManager.
package com.xiaomi.passport.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

public class MiAccountManager {
    private static final String ACCOUNT_TYPE = "com.xiaomi";
    private final AccountManager mAccountManager;

    private MiAccountManager(Context context) {
        mAccountManager = AccountManager.get(context);
    }

    public static MiAccountManager get(Context context) {
        return new MiAccountManager(context);
    }

    /**
     * The first "com.xiaomi" account, or null.
     */
    public Account getXiaomiAccount() {
        Account[] accounts = mAccountManager.getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    public AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
            String[] requiredFeatures, Bundle addAccountOptions, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        return mAccountManager.addAccount(accountType, authTokenType, requiredFeatures,
                addAccountOptions, activity, callback, handler);
    }
}
