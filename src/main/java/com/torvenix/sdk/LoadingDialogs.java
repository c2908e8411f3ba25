/*
 * Builds a plain message-only dialog; the caller shows and dismisses it.
 */
package com.torvenix.sdk;

import android.app.AlertDialog;
import android.content.Context;

public class LoadingDialogs {
    public static AlertDialog create(Context context, String msg) {
        return new AlertDialog.Builder(context).setMessage(msg).create();
    }
}
