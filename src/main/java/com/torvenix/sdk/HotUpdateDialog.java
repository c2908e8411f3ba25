/*
 * Builds the update prompt from the shared PluginUpdateInfo, so that must be filled before the
 * dialog is created. Each button answers the callback once, and the dialog closes after the click.
 */
package com.torvenix.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Asks whether to download the plugin update now: accept answers true, later answers false.
 */
public class HotUpdateDialog extends AlertDialog {

    public HotUpdateDialog(Context context, final Callback2<Boolean> callback) {
        super(context);
        PluginUpdateInfo info = PluginUpdateInfo.getInstance();
        setTitle("发现新版本 " + info.versionName);
        // packageSize is in bytes and integer division drops the remainder: 1,536,000 shows as
        // 1500KB, and anything under 1024 shows as 0KB.
        setMessage("大小：" + info.packageSize / 1024 + "KB\n" + info.updateContent);
        // Not cancelable, so back or a touch outside cannot close it without an answer.
        setCancelable(false);
        setButton(BUTTON_POSITIVE, "立即更新", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onCallback(true);
            }
        });
        setButton(BUTTON_NEGATIVE, "以后再说", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onCallback(false);
            }
        });
    }
}
