package com.by.tolink.loopviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * 自动轮播的 ViewPager：startAutoLoop 后每隔 LOOP_INTERVAL 毫秒翻到下一页，最后一页之后回到第一页
 */
public class AutoLoopViewPager extends ViewPager {
    public static final long LOOP_INTERVAL = 3000;
    private final Handler loopHandler = new Handler(Looper.getMainLooper());
    private final Runnable loopTask = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 0) {
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount());
            }
            loopHandler.postDelayed(this, LOOP_INTERVAL);
        }
    };

    public AutoLoopViewPager(Context context) {
        super(context);
    }

    public AutoLoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoLoop() {
        loopHandler.removeCallbacks(loopTask);
        loopHandler.postDelayed(loopTask, LOOP_INTERVAL);
    }

    public void stopAutoLoop() {
        loopHandler.removeCallbacks(loopTask);
    }
}
