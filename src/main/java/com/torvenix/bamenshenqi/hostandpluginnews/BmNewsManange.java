/*
 * One static slot: payInit replaces any earlier listener, and getPayListener returns null before
 * it runs.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

/**
 * The pay listener the host registers, where the plugin fetches it.
 */
public class BmNewsManange {
    private static SDKCallBackListener payListener;

    public static void payInit(SDKCallBackListener listener) {
        payListener = listener;
    }

    public static SDKCallBackListener getPayListener() {
        return payListener;
    }
}
