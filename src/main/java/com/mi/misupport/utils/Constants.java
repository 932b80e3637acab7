/*
 * Fixed app identifiers, the log retention setting, and build-channel flags. Each flag compares
 * the channel returned by ReleaseChannelUtils with a literal once, when the class loads.
 */
package com.mi.misupport.utils;

public class Constants {
    public static final String APPNAME = "MI_SUPPORT";
    public static final String LOGTAG = "MI_SUPPORT";
    public static final String SID = "misupport";
    public static final String USER_INFO_SID = "passportapi";
    public static final int MILINK_APP_ID = 10006;

    /**
     * MiLog turns this into its maximum log keep period in milliseconds.
     */
    public static final int KEEP_LOG_DAYS = 4;//保留日志天数
    public static final int SEND_INTERVAL = 60;

    public static final String ReleaseChannel = "@SHIP.TO.2A2FE0D7@";
    public static final String DEBUG_CHANNEL = "DEBUG";//调试版本
    public static final String DB_CHANNEL = "DB";//日常构建版本
    public static final String TEST_CHANNEL = "TEST";//测试版本
    /**
     * True when the ReleaseChannel literal contains the token it is tested against.
     */
    public static final boolean isDefaultChanel = ReleaseChannel.contains("2A2FE0D7");
    public static final boolean isDebugBuild = Constants.DEBUG_CHANNEL.equals(ReleaseChannelUtils.getReleaseChannel());
    public static final boolean isDailyBuild = Constants.DB_CHANNEL.equals(ReleaseChannelUtils.getReleaseChannel());
    public static final boolean isTestBuild = Constants.TEST_CHANNEL.equals(ReleaseChannelUtils.getReleaseChannel());
    public static final boolean isRCBuild = "RC".equals(ReleaseChannelUtils.getReleaseChannel());
}
