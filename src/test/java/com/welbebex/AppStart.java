/*
 * Runs the launcher activity end to end with native graphics, so the real view tree can be drawn
 * into a bitmap. The main looper is advanced past the delayed refresh, and the test then waits for
 * the spinner to stop, so the printed texts and the image show the loaded list.
 */
package com.welbebex;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start on this machine: Robolectric is the host. Starts the API replacement, then the
 * launcher activity, waits for its start-up work, prints the texts on screen and writes
 * target/start.png. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Start-up work: the device list's first refresh runs 2 s after the start.
        VerticalSwipeRefreshLayout deviceList = activity.findViewById(R.id.id_swipe_ly);
        // Advances the paused main-looper clock by 3 s so the refresh delayed by 2 s is posted;
        // its result can still arrive later, hence the wait below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestServer.waitFor(() -> !deviceList.isRefreshing());
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen of " + activity.getClass().getSimpleName() + " ==");
        printTexts(root);
        // Uses the decor view's laid-out size; Bitmap.createBitmap throws if either dimension is
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target/
        // does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/start.png ==");
    }

    private static void printTexts(View view) {
        // Views with no on-screen area are skipped along with their whole subtree, so hidden pages
        // are not printed.
        if (!view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
