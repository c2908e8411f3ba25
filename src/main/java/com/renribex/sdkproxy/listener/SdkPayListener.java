/*
 * Receives one pay outcome: success, an error with its order number, or cancel.
 */
package com.renribex.sdkproxy.listener;

public interface SdkPayListener {
    void paySucess();

    void payError(String orderNo);

    void payCancel();
}
