/*
 * Collects permission names with permission() and asks for them with request(). If nothing is
 * missing, request() answers at once; otherwise it adds a PermissionFragment. The fragment asks
 * the system when it is attached, splits the answer into granted and denied, removes itself and
 * reports to the OnPermission callback.
 */
package com.torvenix.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for run-time permissions through a headless fragment, so the activity needs no callback of
 * its own.
 */
public class XXPermissions {
    private final Activity activity;
    /**
     * Empty until permission() is called, so request() with no names reports success with an empty
     * list.
     */
    private String[] permissions = new String[0];

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    /**
     * Returns true only when every name is granted; with no names the loop does nothing and the
     * result is true.
     */
    public static boolean isHasPermission(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public XXPermissions permission(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void request(OnPermission callback) {
        // When everything is granted, or on versions before M where permissions are granted at
        // install, the callback gets the full list with isAll true and no fragment is added.
        if (isHasPermission(activity, permissions) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.hasPermission(list(permissions), true);
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        fragment.permissions = permissions;
        fragment.callback = callback;
        // commitAllowingStateLoss lets the fragment be added even after the activity has saved its
        // state, instead of throwing.
        activity.getFragmentManager().beginTransaction().add(fragment, "XXPermissions").commitAllowingStateLoss();
    }

    private static List<String> list(String[] items) {
        List<String> list = new ArrayList<>();
        for (String item : items) {
            list.add(item);
        }
        return list;
    }

    public static class PermissionFragment extends Fragment {
        String[] permissions;
        OnPermission callback;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The request goes out once the fragment is attached to the activity.
            if (permissions != null) {
                requestPermissions(permissions, 0x1234);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] asked, int[] grantResults) {
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            boolean quick = false;
            for (int i = 0; i < asked.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(asked[i]);
                } else {
                    denied.add(asked[i]);
                    // quick is set when the system would show no rationale for a denied
                    // permission; one such permission is enough.
                    quick |= !shouldShowRequestPermissionRationale(asked[i]);
                }
            }
            // The fragment removes itself before reporting, so each request leaves nothing behind.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (denied.isEmpty()) {
                callback.hasPermission(granted, true);
            } else {
                // Example: CAMERA granted and STORAGE denied for good gives
                // hasPermission([CAMERA], false) and then noPermission([STORAGE], true).
                if (!granted.isEmpty()) {
                    callback.hasPermission(granted, false);
                }
                callback.noPermission(denied, quick);
            }
        }
    }
}
