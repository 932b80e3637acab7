// Stand-in for the account SDK's AuthenticationFailureException: the server did not accept the request's credentials or tokens.
package com.xiaomi.accountsdk.request;

public class AuthenticationFailureException extends Exception {
    public AuthenticationFailureException(String message) {
        super(message);
    }
}
