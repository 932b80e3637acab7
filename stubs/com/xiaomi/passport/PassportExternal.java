// Stand-in for the passport SDK's PassportExternal: environment set-up (nothing to do here), and
// the optional find-device hook told of each successful login (none unless set).
package com.xiaomi.passport;

import android.app.Activity;
import android.content.Context;

public class PassportExternal {
    private static volatile PassportFindDeviceInterface sFindDeviceInterface;

    public interface PassportFindDeviceInterface {
        void onLoginSuccess(Activity activity, boolean isFindDeviceStatusOpen);
    }

    /**
     * The stand-in has a single environment with nothing to set up.
     */
    public static void initEnviromentWithDefaultEnv(Context context) {
    }

    public static void setPassportFindDeviceInterface(PassportFindDeviceInterface findDevice) {
        sFindDeviceInterface = findDevice;
    }

    public static PassportFindDeviceInterface getPassportFindDeviceInterface() {
        return sFindDeviceInterface;
    }
}
