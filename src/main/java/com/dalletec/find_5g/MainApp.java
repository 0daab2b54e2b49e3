package com.dalletec.find_5g;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import com.kongzue.dialogx.DialogX;

/**
 * The app's Application. location tells both carrier screens whether fine or coarse location is
 * granted; it is read at start and set again once a request is granted.
 */
public class MainApp extends Application {
    public static boolean location;

    @Override
    public void onCreate() {
        super.onCreate();
        location = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // PopNotification shows only after DialogX knows the app.
        DialogX.init(this);
    }
}
