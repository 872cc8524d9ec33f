/*
 * Answers network questions through the system ConnectivityManager, looked up from the application
 * context saved by init. manager() yields null before init, which makes isAvailable false;
 * isDownloadAllowed only reaches its metered check after isAvailable is true, so it never calls
 * through a null manager.
 */
package com.dralerio.lagugalauromantis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static network checks. init must be called first, where the process starts, with any context;
 * only the application context is kept. Without it every check answers false.
 */
public final class ConnectivityChecker {
    private static Context appContext;

    private ConnectivityChecker() {
    }

    static void init(Context ctx) {
        appContext = ctx.getApplicationContext();
    }

    private static ConnectivityManager manager() {
        // The service is looked up again on every call rather than cached.
        return appContext == null ? null
                : (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** True when there is an active, connected network. */
    static boolean isAvailable() {
        ConnectivityManager cm = manager();
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null NetworkInfo means no active network, so it counts as unavailable.
        return info != null && info.isConnected();
    }

    /** True when a network is available and it is not metered, so downloads may run. */
    static boolean isDownloadAllowed() {
        // Metered networks, which the system usually reports for mobile data, block downloads even
        // when connected.
        return isAvailable() && !manager().isActiveNetworkMetered();
    }
}
