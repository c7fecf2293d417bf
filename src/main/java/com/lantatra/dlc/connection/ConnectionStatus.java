/*
 * Reports whether the device's active network is a connected Wi-Fi network, as read from Android's
 * ConnectivityManager.
 */
package com.lantatra.dlc.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionStatus
{
    /**
     * True when the device's active network is a connected Wi-Fi network.
     */
    public static boolean isWifiEnabled(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, so that check comes first and
        // an offline device gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
