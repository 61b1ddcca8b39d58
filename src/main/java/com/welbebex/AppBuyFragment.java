package com.welbebex;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class AppBuyFragment extends Fragment {

    public static boolean enabled = false;
    private static final int REQUEST_CODE = 0x1111;

    @Override
    public void P0() {
        super.P0();
    }

    @Override
    public void u0(Bundle savedInstanceState) {
        super.u0(savedInstanceState);
        // Logged only when RpLogger output is enabled.
        RpLogger.logInfo("AppBuyFragment onCreate");
    }

}
