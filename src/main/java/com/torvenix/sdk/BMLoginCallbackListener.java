/*
 * Receives a login result from the SDK as a single Bundle.
 */
package com.torvenix.sdk;

import android.os.Bundle;

public interface BMLoginCallbackListener {
    /**
     * The bundle carries "com.torvenix.sdk.code", "com.torvenix.sdk.UID", "isAuthenticated" and
     * "birthday".
     */
    void onLoginSuccess(Bundle bundle);
}
