/*
 * Carries one crash report across a process restart through Java serialization. MyCrashHandler
 * fills the package-private fields directly, writes the object to disk and reads it back later,
 * which is why the class has getters only.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

import java.io.Serializable;

/**
 * A saved crash, as PluginLoader.reportCrashLog sends it.
 */
public class CarshReportEntity implements Serializable {
    /**
     * Fixed at 1L so a saved file can still be read. Changing it, or changing the fields in an
     * incompatible way, makes reading an older file fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    String deviceModel;
    String deviceSystem;
    int terminalType;
    int userId;
    int gameId;
    String version;
    String versionCode;
    int edition;
    int errorCode;
    /**
     * The full stack trace as printStackTrace prints it.
     */
    String logInfo;
    int platformId;
    int productId;
    String statisticsNo;
    String terminal;

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceSystem() {
        return deviceSystem;
    }

    public int getTerminalType() {
        return terminalType;
    }

    public int getUserId() {
        return userId;
    }

    public int getGameId() {
        return gameId;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public int getEdition() {
        return edition;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getLogInfo() {
        return logInfo;
    }

    public int getPlatformId() {
        return platformId;
    }

    public int getProductId() {
        return productId;
    }

    public String getStatisticsNo() {
        return statisticsNo;
    }

    public String getTerminal() {
        return terminal;
    }
}
