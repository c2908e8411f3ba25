/*
 * One static slot: setJiaLibInIt replaces any earlier listener, and getJiaLibInIt returns null
 * until it has been set.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

/**
 * The native-library listener the host registers, where the plugin fetches it.
 */
public class BmNewsLibManange {
    private static SDKCallBackListener jiaLibListener;

    public static void setJiaLibInIt(SDKCallBackListener listener) {
        jiaLibListener = listener;
    }

    public static SDKCallBackListener getJiaLibInIt() {
        return jiaLibListener;
    }
}
