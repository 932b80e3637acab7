// Stand-in for the statistics SDK's CustomSettings: keeps whether uploading is allowed.
package com.xiaomi.mistatistic.sdk;

public class CustomSettings {
    private static volatile boolean sDataUploadingEnabled;

    public static void setDataUploadingEnabled(boolean enabled) {
        sDataUploadingEnabled = enabled;
    }

    public static boolean isDataUploadingEnabled() {
        return sDataUploadingEnabled;
    }
}
