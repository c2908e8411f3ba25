/*
 * Holds one pay result fixed at construction; the order number and message travel with every code,
 * including error and cancel.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

/**
 * A pay result: code 0 paid, -1 error, -400 cancelled.
 */
public class BmPayEntity {
    private final int code;
    private final String orderNum;
    private final String msg;

    public BmPayEntity(int code, String orderNum, String msg) {
        this.code = code;
        this.orderNum = orderNum;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getMsg() {
        return msg;
    }
}
