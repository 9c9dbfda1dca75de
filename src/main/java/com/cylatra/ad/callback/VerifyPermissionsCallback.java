/*
 * Reports the result of a permission check: either all granted, or a denial carrying a String
 * array of permissions.
 */
package com.cylatra.ad.callback;

public interface VerifyPermissionsCallback {
    void onPermissionAllGranted();

    void onPermissionDeny(String[] permissions);
}
