/*
 * Implemented by the host and registered through BmNews280Manange.switchAccountInit.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

public interface BMSwitchAccountCallBackListener {
    /**
     * The plugin switches account; the host tells it through the listener when the game is done.
     */
    void onBmSwitchAccount(BMSwitchResultListener listener);
}
