// Stand-in for the passport SDK's PassportExternal: environment set-up, and the optional
// find-device hook told of each successful login (none unless set).
package com.xiaomi.passport;

import android.app.Activity;
import android.content.Context;

public class PassportExternal {
    private static volatile boolean sEnvironmentInitialized;
    private static volatile PassportFindDeviceInterface sFindDeviceInterface;

    public interface PassportFindDeviceInterface {
        void onLoginSuccess(Activity activity, boolean isFindDeviceStatusOpen);
    }

    /**
     * The stand-in has a single environment with nothing to set up; this only notes the call.
     */
    public static void initEnviromentWithDefaultEnv(Context context) {
        sEnvironmentInitialized = true;
    }

    public static boolean isEnvironmentInitialized() {
        return sEnvironmentInitialized;
    }

    public static void setPassportFindDeviceInterface(PassportFindDeviceInterface findDevice) {
        sFindDeviceInterface = findDevice;
    }

    public static PassportFindDeviceInterface getPassportFindDeviceInterface() {
        return sFindDeviceInterface;
    }
}
