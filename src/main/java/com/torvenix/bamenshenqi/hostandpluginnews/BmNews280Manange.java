/*
 * Keeps two static slots shared by the whole process. The host stores a listener with logininit or
 * switchAccountInit, and the plugin reads it back with the getters. Each setter replaces the
 * previous listener, and a getter returns null until its setter has run.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

/**
 * The login and account-switch listeners the host registers, where the plugin fetches them.
 */
public class BmNews280Manange {
    private static SDKCallBackListener loginListener;
    private static BMSwitchAccountCallBackListener switchAccountListener;

    public static void logininit(SDKCallBackListener listener) {
        loginListener = listener;
    }

    public static SDKCallBackListener getLoginListener() {
        return loginListener;
    }

    public static void switchAccountInit(BMSwitchAccountCallBackListener listener) {
        switchAccountListener = listener;
    }

    public static BMSwitchAccountCallBackListener getSwitchAccountListener() {
        return switchAccountListener;
    }
}
