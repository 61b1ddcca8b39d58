/*
 * A fragment with no view or behaviour of its own: onCreate only writes a log line through
 * RpLogger, and onResume just calls the base class.
 */
package com.welbebex;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class AppBuyFragment extends Fragment {

    public static boolean enabled = false;
    private static final int REQUEST_CODE = 0x1111;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RpLogger.logInfo("AppBuyFragment onCreate");
    }

}
