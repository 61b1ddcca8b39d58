/*
 * Checks the update flow of the settings screen against the server's app version: with an equal
 * versionCode a toast appears and no dialog, with a lower one a dialog offers the new version and
 * its positive button opens the APK's download URL. With the server stopped, UpdateChecker reports
 * status -1 to its callback.
 */
package com.welbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.by.tolink.update.checker.UpdateChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private AppSettingActivity settings;

    @Before
    public void setUp() {
        TestServer.start();
        TestServer.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        settings = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
    }

    @Test
    public void sameVersionAsTheServerIsTheLatest() {
        // installed: the server's 1.0.1 (versionCode 2)
        shadowOf(settings.getPackageManager()).getInternalMutablePackageInfo(settings.getPackageName()).versionCode = 2;
        settings.findViewById(R.id.llUpdate).performClick();
        TestServer.waitFor(() -> "当前已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void newerVersionOffersItsDownload() {
        // installed: 1.0 (versionCode 1)
        settings.findViewById(R.id.llUpdate).performClick();
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.0.1", shadowOf(dialog).getTitle().toString());
        assertEquals("修复已知问题", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The opened URL is ServerApi's download base followed by the APK's file name.
        assertEquals(ServerApi.getDownloadUrl() + "welbebex-1.0.1.apk", shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void unreachableServerReportsFailure() throws Exception {
        // Starts at 9 so waitFor can tell when the callback has written a status.
        int[] status = {9};
        TestServer.whileStopped(() -> {
            new UpdateChecker(settings).checkUpdate(s -> status[0] = s);
            // Polled inside check, so the server is still stopped while the request fails.
            TestServer.waitFor(() -> status[0] != 9);
        });
        assertEquals(-1, status[0]);
    }
}
