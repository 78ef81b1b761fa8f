/*
 * Reports the active network's type name, or "NONE" when there is no connectivity service, no
 * active network, or the network is not connected.
 */
package com.evnoro.news;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionChecker {

    /** "WIFI", "MOBILE" (the network's type name) or "NONE". */
    public String getConnectionType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        return info.getTypeName();
    }
}
