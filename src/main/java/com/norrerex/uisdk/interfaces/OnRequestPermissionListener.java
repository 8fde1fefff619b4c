package com.norrerex.uisdk.interfaces;

/**
 * Asks the host to request a media permission; the int selects which.
 */
public interface OnRequestPermissionListener {
    /**
     * Request media permissions
     * @param permissionType
     */
    void onRequestPermission(int permissionType);
}
