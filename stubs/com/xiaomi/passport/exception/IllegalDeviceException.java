// Stand-in for the passport SDK's IllegalDeviceException: the server refused this device's id.
package com.xiaomi.passport.exception;

public class IllegalDeviceException extends Exception {
    public IllegalDeviceException(String message) {
        super(message);
    }
}
