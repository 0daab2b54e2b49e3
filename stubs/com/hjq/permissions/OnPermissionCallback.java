package com.hjq.permissions;

import java.util.List;

/** Replacement for the XXPermissions library (not served here): the answer to a request. */
public interface OnPermissionCallback {
    /** The permissions granted, and whether they are all that were asked for. */
    void onGranted(List<String> permissions, boolean allGranted);

    /** The permissions denied, and whether the user chose not to be asked again. */
    void onDenied(List<String> permissions, boolean doNotAskAgain);
}
