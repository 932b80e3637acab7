// Stand-in for the account SDK's CipherException: a reply that could not be decrypted.
package com.xiaomi.accountsdk.request;

public class CipherException extends Exception {
    public CipherException(String message) {
        super(message);
    }
}
