/*
 * Holds one order as three immutable strings fixed in the constructor. Nothing is checked, so null
 * or empty values pass straight through to whatever reads them.
 */
package com.renribex.sdkproxy;

/**
 * An order the game pays through sdkPayPrice: subject, price (a whole-number string) and the game's
 * order number.
 */
public class CommonPay {
    private final String subject;
    private final String price;
    private final String txid;

    public CommonPay(String subject, String price, String txid) {
        this.subject = subject;
        this.price = price;
        this.txid = txid;
    }

    public String getSubject() {
        return subject;
    }

    public String getPrice() {
        return price;
    }

    public String getTxid() {
        return txid;
    }
}
