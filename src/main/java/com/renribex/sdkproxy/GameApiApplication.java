/*
 * Initialises the BM SDK through BmHostInit inside attachBaseContext, using the base context just
 * attached, before onCreate runs.
 */
package com.renribex.sdkproxy;

import android.app.Application;
import android.content.Context;

import com.torvenix.sdk.BmHostInit;

public class GameApiApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        //在Application中提前进行bm SDK的初始化
        BmHostInit.initBm(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
