/*
 * Receives login outcomes: a success with the parsed and raw answer, an error code, or an account
 * switch.
 */
package com.renribex.sdkproxy.listener;

import com.renribex.sdkproxy.entity.AuthEntity;

public interface SdkLoginListener {
    /**
     * Called on OkHttp's thread with the parsed answer and the raw json of the game login server.
     */
    void onLoginSuccess(AuthEntity authEntity, String json);

    void onError(int code);

    void accoutSwitch();
}
