/*
 * Checks the auto-advancing banner and its page indicator on a freshly started launcher. The main
 * looper moves one loop interval at a time, the pager index is read directly, and the indicator is
 * drawn to a bitmap to locate its filled circle. Pausing the activity must stop the advance and
 * resuming must restart it.
 */
package com.welbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.by.tolink.loopviewpager.AutoLoopViewPager;
import com.by.tolink.viewpagerindicator.CirclePageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannerTest {

    @Before
    public void setUp() {
        TestServer.start();
        TestServer.reset();
        UserSession.getInstance().clearSession();
    }

    private static void waitOneInterval() {
        // Advances the paused main-looper clock by exactly one auto-loop period, running whatever
        // falls due.
        ShadowLooper.idleMainLooper(AutoLoopViewPager.LOOP_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /** Where the indicator's filled circle starts: the longest run of drawn pixels in a row. */
    private static int filledCircleX(CirclePageIndicator indicator) {
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        int longest = 0, start = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0, run = 0; x < bitmap.getWidth(); x++) {
                // A pixel counts as drawn when its alpha exceeds 128; any other pixel ends the
                // run.
                run = Color.alpha(bitmap.getPixel(x, y)) > 128 ? run + 1 : 0;
                if (run > longest) {
                    longest = run;
                    // This is the start of the run ending at x; for example, a run of 5 ending at
                    // x = 14 starts at 10. Only a strictly longer run replaces it, so ties keep
                    // the first one found.
                    start = x - run + 1;
                }
            }
        }
        return start;
    }

    @Test
    public void bannerMovesOnWhileTheDeviceTabIsShownAndTheIndicatorFollows() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AutoLoopViewPager banner = main.get().findViewById(R.id.pager);
        CirclePageIndicator indicator = main.get().findViewById(R.id.indicator);
        assertEquals(0, banner.getCurrentItem());
        int first = filledCircleX(indicator);
        waitOneInterval();
        assertEquals(1, banner.getCurrentItem());
        assertTrue(filledCircleX(indicator) > first);
        waitOneInterval();
        waitOneInterval();
        // The index is back to 0 after three steps in all, so the test expects the banner to wrap
        // from its last page.
        assertEquals(0, banner.getCurrentItem());
        assertEquals(first, filledCircleX(indicator));
        main.pause();
        waitOneInterval();
        assertEquals(0, banner.getCurrentItem());
        main.resume();
        waitOneInterval();
        assertEquals(1, banner.getCurrentItem());
    }
}
