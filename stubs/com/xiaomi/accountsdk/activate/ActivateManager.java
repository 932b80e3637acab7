// Stand-in for the account SDK's ActivateManager: the phone number each SIM slot was activated
// with ("activate_phone"), as set through setActivatePhone; none unless set.
package com.xiaomi.accountsdk.activate;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class ActivateManager {
    private static final ActivateManager sInstance = new ActivateManager();
    private final Map<Integer, String> mActivatePhones = new HashMap<>();

    public static ActivateManager get(Context context) {
        return sInstance;
    }

    public static void setActivatePhone(int simIndex, String phone) {
        synchronized (sInstance) {
            sInstance.mActivatePhones.put(simIndex, phone);
        }
    }

    public synchronized Bundle blockingGetActivateInfo(int simIndex) {
        Bundle info = new Bundle();
        info.putString("activate_phone", mActivatePhones.get(simIndex));
        return info;
    }
}
