package com.welbebex;

import android.content.Context;
import android.content.Intent;

/**
 * Stops a floating-window service. The app has no such service of its own: logout passes null,
 * which stops nothing.
 */
public class FloatServiceHelper {

    public static void stopFloatService(Context context, Intent serviceIntent) {
        if (context != null && serviceIntent != null) {
            context.stopService(serviceIntent);
        }
    }
}
