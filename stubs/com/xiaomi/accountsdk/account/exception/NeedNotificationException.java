// Stand-in for the account SDK's NeedNotificationException: the user must go through a web page
// first; the login's reply is kept so that it can be finished once the page ends.
package com.xiaomi.accountsdk.account.exception;

import com.xiaomi.accountsdk.request.SimpleRequest;

public class NeedNotificationException extends Exception {
    private final String mNotificationUrl;
    private final SimpleRequest.StringContent mLoginContent;

    public NeedNotificationException(String notificationUrl,
            SimpleRequest.StringContent loginContent) {
        super("notification needed");
        mNotificationUrl = notificationUrl;
        mLoginContent = loginContent;
    }

    public String getNotificationUrl() {
        return mNotificationUrl;
    }

    public SimpleRequest.StringContent getLoginContent() {
        return mLoginContent;
    }
}
