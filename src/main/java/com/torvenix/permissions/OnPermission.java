/*
 * Receives the result of an XXPermissions request, with granted and denied permissions in separate
 * lists.
 */
package com.torvenix.permissions;

import java.util.List;

public interface OnPermission {
    void hasPermission(List<String> granted, boolean isAll);

    /**
     * quick: some permission was denied for good (the system no longer asks).
     */
    void noPermission(List<String> denied, boolean quick);
}
