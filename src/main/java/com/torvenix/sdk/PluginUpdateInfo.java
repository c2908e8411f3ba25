/*
 * One shared mutable instance for the process: the loader writes the public fields and
 * HotUpdateDialog reads them, so values last until they are overwritten.
 */
package com.torvenix.sdk;

/**
 * The newer plugin package the BM API answered with, as PluginLoader read it.
 */
public class PluginUpdateInfo {
    private static final PluginUpdateInfo INSTANCE = new PluginUpdateInfo();
    public String pluginUrl;
    public String md5;
    /**
     * In bytes; HotUpdateDialog divides it by 1024 to show KB.
     */
    public int packageSize;
    public String updateContent;
    /**
     * 1 asks the user first (HotUpdateDialog); any other value downloads in the background.
     */
    public int updateMode;
    public String versionName;

    public static PluginUpdateInfo getInstance() {
        return INSTANCE;
    }
}
