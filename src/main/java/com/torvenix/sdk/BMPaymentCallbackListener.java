/*
 * Receives one pay outcome (success, error or cancel), each with its order number.
 */
package com.torvenix.sdk;

public interface BMPaymentCallbackListener {
    void onPaymentSuccess(int currency, String message, String orderNo);

    void onPaymentError(int code, String message, String orderNo);

    void onPayCancel(String orderNo);
}
