// Stand-in for the MiLink SDK's BaseApplication: the Application the app extends, giving its
// client info; it hands the application to Global when the process starts.
package com.mi.milink.sdk.base;

import android.app.Application;

import com.mi.milink.sdk.data.ClientAppInfo;

public abstract class BaseApplication extends Application {

    public abstract ClientAppInfo getClientAppInfo();

    @Override
    public void onCreate() {
        super.onCreate();
        Global.init(this);
    }
}
