// Stand-in for the account SDK's InvalidResponseException: a reply that could not be used.
package com.xiaomi.accountsdk.request;

public class InvalidResponseException extends Exception {
    public InvalidResponseException(String message) {
        super(message);
    }
}
