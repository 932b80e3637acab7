// Stand-in for the MiLink SDK's Global: the application context the SDK keeps, set by
// BaseApplication.
package com.mi.milink.sdk.base;

import android.content.Context;

public class Global {
    private static BaseApplication sContext;

    static void init(BaseApplication context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    public static Object getSystemService(String name) {
        return sContext == null ? null : sContext.getSystemService(name);
    }
}
