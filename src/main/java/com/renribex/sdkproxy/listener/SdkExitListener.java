/*
 * Receives the SDK's exit choice: onExit gets the activity to close, and cancelExit means stay.
 */
package com.renribex.sdkproxy.listener;

import android.app.Activity;

public interface SdkExitListener {
    void onExit(Activity activity);

    void cancelExit();
}
