/*
 * Has only getters: Gson sets the private fields directly by reflection, so a field renamed here
 * no longer matches its key and silently stays null, or 0 for the ints.
 */
package com.renribex.sdkproxy.entity;

/**
 * Channel settings, filled by Gson from the settings file (the field names are its keys).
 */
public class ChanelConfig {
    private String appid;
    private String appkey;
    private String gameid;
    private String cpid;
    private String channelid;
    private String channelGameid;
    private String channelGameName;
    /**
     * Null when the file has no sdkConfig object, so callers of getSdkConfig must check it.
     */
    private SdkConfig sdkConfig;

    public String getAppid() {
        return appid;
    }

    public String getAppkey() {
        return appkey;
    }

    public String getGameid() {
        return gameid;
    }

    public String getCpid() {
        return cpid;
    }

    public String getChannelid() {
        return channelid;
    }

    public String getChannelGameid() {
        return channelGameid;
    }

    public String getChannelGameName() {
        return channelGameName;
    }

    public SdkConfig getSdkConfig() {
        return sdkConfig;
    }

    /**
     * scrren_oritentation: 0 landscape, otherwise portrait; assit_showing: 2 shows the assist view.
     */
    public static class SdkConfig {
        /**
         * A missing key leaves 0. So a file without scrren_oritentation is read as landscape, and
         * one without assit_showing does not show the assist view.
         */
        private int scrren_oritentation;
        private int assit_showing;

        public int getScrren_oritentation() {
            return scrren_oritentation;
        }

        public int getAssit_showing() {
            return assit_showing;
        }
    }
}
