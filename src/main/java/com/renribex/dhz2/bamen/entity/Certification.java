/*
 * Holds two boolean flags, isCallback and value, which the constructor sets together and which can
 * each be read and replaced on their own.
 */
package com.renribex.dhz2.bamen.entity;

public class Certification {
    private boolean isCallback;
    private boolean value;

    public boolean isCallback() {
        return isCallback;
    }

    public void setCallback(boolean callback) {
        isCallback = callback;
    }

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
    public Certification(boolean isCallback,boolean value) {
        this.isCallback = isCallback;
        this.value = value;
    }
}
