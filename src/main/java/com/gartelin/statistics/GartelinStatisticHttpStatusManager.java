/*
 * Asks ConnectivityManager for the active network and reduces it to its type code, with -1 meaning
 * none; the Wi-Fi and connectivity checks only compare that code.
 */
package com.gartelin.statistics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */

public class GartelinStatisticHttpStatusManager {

    //是否连接WIFI
    public static boolean isWifi(Context context) {
        return getNetworkType(context) == ConnectivityManager.TYPE_WIFI;
    }

    //是否有网络连接
    public static boolean checkNetWorkConnect(Context context) {
        return getNetworkType(context) != -1;
    }

    //当前网络类型,无网络为-1
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that exists but isn't connected yet also gives -1, so checkNetWorkConnect is
        // false while it connects.
        return info != null && info.isConnected() ? info.getType() : -1;
    }
}
