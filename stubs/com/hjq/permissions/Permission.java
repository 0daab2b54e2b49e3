package com.hjq.permissions;

import android.Manifest;

/** Replacement for the XXPermissions library (not served here): the permission names used. */
public final class Permission {
    public static final String ACCESS_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
}
