/*
 * Holds channel settings as public static strings shared by the whole process; they stay null
 * until they have been written.
 */
package com.renribex.sdkproxy.config;

//渠道参数, sdkInit 从 ChanelConfig 写入
public class GameConfig {
    public static String APPID;
    public static String APPKEY;
    public static String GAMEID;
    public static String CPID;
    public static String CHANNEL_ID;
    public static String CHANNEL_GAMEID;
    public static String CHANNEL_GAMENAME;
    public static String UID;
}
