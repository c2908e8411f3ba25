/*
 * BMID is a compile-time constant, so code that uses it must be recompiled when it changes.
 */
package com.torvenix.sdk;

/**
 * Which BM product this host is built for: 1 is the hg product, any other value the bamen one.
 */
public class BMUser {
    public static final int BMID = 0;
}
