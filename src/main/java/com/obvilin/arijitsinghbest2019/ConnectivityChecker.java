/*
 * Both checks ask the system connectivity service for the active network on every call, using the
 * context that init stored, so init must run before their answers mean anything.
 */
package com.obvilin.arijitsinghbest2019;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state through the ConnectivityManager of the application context given to init.
 * Before init, isConnected returns true (unknown counts as online) and isWifiConnected false.
 */
public final class ConnectivityChecker {

    private static volatile Context appContext;

    private ConnectivityChecker() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected() {
        if (appContext == null) {
            return true;
        }
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        if (appContext == null) {
            return false;
        }
        NetworkInfo info = getActiveNetworkInfo();
        // Only TYPE_WIFI counts, so a connected mobile or other network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no manager there is no active network, so both checks then answer false.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
