// Stand-in for the login/pay plugin (a sign-in and billing service): the class the host initialises by name.
package com.torvenix.plugin.mvp;

import android.content.Context;
import android.util.Log;

public class BmPluginInIt {
    public static int cpGameId;
    public static String serviceInfo;

    public void init(Context context, int cpGameId, String pluginUrl, boolean newUrl) {
        BmPluginInIt.cpGameId = cpGameId;
        Log.i("com.torvenix.plugin", "init cpGameId=" + cpGameId + " pluginUrl=" + pluginUrl + " newUrl=" + newUrl);
    }

    public static void reportServiceInfo(String info) {
        serviceInfo = info;
        Log.i("com.torvenix.plugin", "reportServiceInfo " + info);
    }
}
