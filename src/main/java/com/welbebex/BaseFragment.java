package com.welbebex;

import androidx.fragment.app.Fragment;

/**
 * A tab of MainActivity.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Called when MainActivity shows this tab, and after the start-up sign-in.
     */
    abstract void onShow();
}
