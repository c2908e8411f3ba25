/*
 * Declares one callback for each activity lifecycle step, each taking the activity it came from,
 * plus permission results; the game calls the matching method from its own activity override.
 */
package com.renribex.sdkproxy.listener;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * The activity events a game forwards to the SDK.
 */
public interface SdkControllorListener {
    void onActivityResult(Activity mActivity, int requestCode, int resultCode, Intent data);

    void onNewItent(Activity mActivity, Intent data);

    void onPause(Activity mActivity);

    void onStop(Activity mActivity);

    void onConfigurationChanged(Configuration newConfig);

    void onDestroy(Activity mActivity);

    void onStart(Activity mActivity);

    void onResume(Activity mActivity);

    void onRestart(Activity mActivity);

    void onCreate(Activity mActivity);

    /**
     * A second onConfigurationChanged with no argument sits beside the one that takes the new
     * Configuration; an implementer must provide both.
     */
    void onConfigurationChanged();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
