// Stand-in for the MiLink SDK's ClientAppInfo: who the client is, built once by the application.
package com.mi.milink.sdk.data;

public class ClientAppInfo {
    private final int mAppId;
    private String mAppName;
    private String mPackageName;
    private String mReleaseChannel;
    private String mVersionName;
    private int mVersionCode;
    private String mLanguageCode;
    private String mServiceProcessName;
    private String mGv;

    private ClientAppInfo(int appId) {
        mAppId = appId;
    }

    @Override
    public String toString() {
        return "ClientAppInfo{appId=" + mAppId + ", appName=" + mAppName + ", package=" + mPackageName
                + ", channel=" + mReleaseChannel + ", version=" + mVersionName + "(" + mVersionCode
                + "), language=" + mLanguageCode + ", serviceProcess=" + mServiceProcessName
                + ", gv=" + mGv + "}";
    }

    public static class Builder {
        private final ClientAppInfo mInfo;

        public Builder(int appId) {
            mInfo = new ClientAppInfo(appId);
        }

        public Builder setAppName(String appName) {
            mInfo.mAppName = appName;
            return this;
        }

        public Builder setPackageName(String packageName) {
            mInfo.mPackageName = packageName;
            return this;
        }

        public Builder setReleaseChannel(String releaseChannel) {
            mInfo.mReleaseChannel = releaseChannel;
            return this;
        }

        public Builder setVersionName(String versionName) {
            mInfo.mVersionName = versionName;
            return this;
        }

        public Builder setVersionCode(int versionCode) {
            mInfo.mVersionCode = versionCode;
            return this;
        }

        public Builder setLanguageCode(String languageCode) {
            mInfo.mLanguageCode = languageCode;
            return this;
        }

        public Builder setServiceProcessName(String serviceProcessName) {
            mInfo.mServiceProcessName = serviceProcessName;
            return this;
        }

        public Builder setGv(String gv) {
            mInfo.mGv = gv;
            return this;
        }

        public ClientAppInfo build() {
            return mInfo;
        }
    }
}
