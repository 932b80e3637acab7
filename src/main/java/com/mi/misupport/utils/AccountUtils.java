/*
 * Fetches an auth token for this app's service from a system account in one blocking call, and
 * logs and returns null on failure.
 */
package com.mi.misupport.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class AccountUtils {

    private static final String TAG = AccountUtils.class.getSimpleName();
    /**
     * The app's service id, the token type asked of the account.
     */
    public static final String SERVICE_ID = "misupport";

    /**
     * Blocks until the system AccountManager answers, so it must not run on the main thread. The
     * token comes as "token,security"; null when there is none.
     */
    public static String getAuthToken(Context context, Activity activity, Account account) {
        try {
            // The activity lets AccountManager show any prompt it needs. With a null activity, an
            // account that needs a prompt returns an intent instead of a token, so this yields
            // null.
            Bundle result = AccountManager.get(context)
                    .getAuthToken(account, SERVICE_ID, null, activity, null, null).getResult();
            return result.getString(AccountManager.KEY_AUTHTOKEN);
        } catch (OperationCanceledException | AuthenticatorException | IOException e) {
            MiLog.e(TAG, "getAuthToken failed", e);
            return null;
        }
    }
}
