/*
 * Drives the settings screens in Robolectric against the in-process test API server: the cache
 * size row and its cleaning, the account row while signed out, and logout and account cancellation
 * from the user settings screen. Each test starts from MainActivity and follows clicks through the
 * intents they start, so each screen is built from what the app itself passes on. setUp reloads
 * the server's seed and clears the UserSession singleton, since both live on from one test to the
 * next.
 */
package com.welbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        TestServer.start();
        TestServer.reset();
        // UserSession is a singleton that outlives a test, so a session signed in by an earlier
        // test would otherwise still be there.
        UserSession.getInstance().clearSession();
    }

    /** Follows the click on view id of from to the screen it starts. */
    private static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        from.findViewById(id).performClick();
        // The intent the click queued is built into a new activity with setup, which takes it
        // through create, start and resume before it is returned.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static AppSettingActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return open(main, R.id.ivSetting, AppSettingActivity.class);
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the button's listener posted to the main looper, so its effects are in place
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsCacheSizeAndCleansIt() throws Exception {
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "img.cache");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            // 3000 zero bytes; the assertion below expects "3.00 kB", so the size is shown in
            // units of 1000 bytes with two decimals (with 1024 it would read 2.93).
            out.write(new byte[3000]);
        }
        AppSettingActivity settings = openSettings();
        TextView size = settings.findViewById(R.id.tvCacheSize);
        assertEquals("3.00 kB", size.getText().toString());
        settings.findViewById(R.id.llClean).performClick();
        assertEquals("正在清理...", size.getText().toString());
        // Advances the main looper's clock by 2 s, so work the cleaning posted with a delay also
        // runs before the last text is checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("清理完成", size.getText().toString());
        assertFalse(cached.exists());
    }

    @Test
    public void userManagerWhenSignedOutSaysNotLoggedIn() {
        AppSettingActivity settings = openSettings();
        settings.findViewById(R.id.llUserManager).performClick();
        assertEquals("您还未登录", ShadowToast.getTextOfLatestToast());
        // Nothing was started: while signed out the click only shows a toast.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    private static AppUserSettingActivity openUserSettings() {
        TestServer.login();
        AppSettingActivity settings = openSettings();
        // the account tab fills the nickname; the credentials are saved as the login screen does
        TestServer.waitFor(() -> "test".equals(UserSession.getInstance().nickname));
        AppConfig.getInstance().putString("token", UserSession.getInstance().token);
        AppConfig.getInstance().putString("user_name", "test");
        return open(settings, R.id.llUserManager, AppUserSettingActivity.class);
    }

    @Test
    public void logoutAfterConfirming() {
        AppUserSettingActivity userSettings = openUserSettings();
        assertEquals("test", ((TextView) userSettings.findViewById(R.id.tvUserName)).getText().toString());
        userSettings.findViewById(R.id.llLogout).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(UserSession.getInstance().isLoggedIn());
        userSettings.findViewById(R.id.llLogout).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(UserSession.getInstance().isLoggedIn());
        assertEquals("", AppConfig.getInstance().getString("token"));
        assertEquals("", AppConfig.getInstance().getString("user_name"));
        // After a confirmed logout the user settings screen closes itself.
        assertTrue(userSettings.isFinishing());
    }

    @Test
    public void cancelAccountAfterConfirming() {
        AppUserSettingActivity userSettings = openUserSettings();
        userSettings.findViewById(R.id.llCancleUser).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(UserSession.getInstance().isLoggedIn());
        assertTrue(userSettings.isFinishing());
        // the server has cancelled the account: it no longer signs in
        TestServer.waitFor(() -> !UserSession.getInstance().loginWithPassword("test", "123456"));
    }
}
