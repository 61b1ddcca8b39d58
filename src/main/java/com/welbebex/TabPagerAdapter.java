/*
 * Pager adapter over a fragment list supplied by the caller, treating a null list as empty.
 */
package com.welbebex;

import android.content.Context;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Fragment> fragments = null;
    private Context context;

    public TabPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;

    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are recreated on every data change.
        return POSITION_NONE;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        try {
            // Any exception from the base restore is logged and swallowed instead of reaching the
            // caller.
            super.restoreState(state, loader);
        } catch (Exception e) {
            RpLogger.logError("restoreState Exception:" + e.getMessage());
        }

    }

    @Override
    public Parcelable saveState() {
        // Returning null keeps no fragment state across recreation.
        return null;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside the list throws from ArrayList.get.
        return fragments == null ? null : fragments.get(position);
    }
}
