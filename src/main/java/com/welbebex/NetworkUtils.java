/*
 * Queries Android's ConnectivityManager for the active network. getNetworkType returns that
 * network's ConnectivityManager type constant, or -1. isNetworkConnected reports whether the
 * active network is fully connected. Both methods lazily cache the manager in a static field taken
 * from the first non-null context passed in, and they log instead of throwing on failure.
 */
package com.welbebex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    private static String TAG = "MicroMsg.NetworkUtil";

    /**
     * Shared by both methods and never reset, so later calls reuse the manager from whichever
     * context came first.
     */
    static ConnectivityManager connectivityManager;

    public static final int NETWORK_TYPE_1 = 1;
    public static final int NETWORK_TYPE_2 = 2;
    public static final int NETWORK_TYPE_3 = 3;
    public static final int NETWORK_TYPE_4 = 4;
    public static final int NETWORK_TYPE_5 = 5;
    
    /**
     * 获取网络类型
     */
    public static int getNetworkType(Context context) {
        try {

            // 判断网络类型
            if (context != null) {
                if (connectivityManager == null) {
                    connectivityManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                }
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null) {
                    // Reached only with a non-null context and an active network. A null context,
                    // no active network or any exception falls through to -1.
                    return info.getType();
                }
            }
        } catch (Exception e) {
            RpLogger.logException(e);
        }

        return -1;
    }


    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            try {
                if (connectivityManager == null) {
                    connectivityManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                }
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info != null && info.isConnected()) {
                    // Returns true only when the active network both reports isConnected() and is
                    // in the CONNECTED state; every other case returns false.
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            } catch (Exception e) {
                RpLogger.logException(e);
            }
        } else {
            RpLogger.logError("isNetConnection context is null");
        }
        return false;
    }
}
