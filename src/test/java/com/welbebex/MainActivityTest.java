/*
 * Exercises the main screen: tab switching in the ViewPager, messages sent from a worker thread,
 * sign-in at start-up from a saved token, and logging that must survive an unusable log folder.
 * The start helper can write a config JSON through AppUtils.saveConfig before building the
 * activity, so the activity reads that config when it is created. Asynchronous outcomes are
 * awaited through TestServer.waitFor or observed in the Robolectric log.
 */
package com.welbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestServer.start();
        TestServer.reset();
        UserSession.getInstance().clearSession();
    }

    private MainActivity start(String config) {
        // With null, whatever config is already stored is left as it is.
        if (config != null)
            AppUtils.saveConfig(RuntimeEnvironment.getApplication(), config);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void opensOnDeviceTabAndSwitchesTabs() {
        MainActivity activity = start(null);
        ViewPager pager = activity.findViewById(R.id.vpMain);
        // Page 0 is the device tab and page 1 is the account tab.
        assertEquals(0, pager.getCurrentItem());
        activity.findViewById(R.id.tvTabMine).performClick();
        assertEquals(1, pager.getCurrentItem());
        activity.findViewById(R.id.tvTabDevice).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void toastAndTabSwitchFromWorkerThreadArrive() throws Exception {
        MainActivity activity = start(null);
        // Both messages are sent off the main thread. As asserted below, code 3 carries a toast
        // text and code 102 a tab index.
        Thread worker = new Thread(() -> {
            MainActivity.getInstance().sendMessage(3, "来自后台");
            MainActivity.getInstance().sendMessage(102, 1);
        });
        worker.start();
        worker.join();
        // The worker is joined first, then the looper is idled, so both posted messages have run
        // before the asserts.
        ShadowLooper.idleMainLooper();
        assertEquals("来自后台", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.vpMain)).getCurrentItem());
    }

    @Test
    public void savedTokenSignsInAtStart() {
        // Gets a real token from a password login, then clears the session so that only the saved
        // config can sign the user in.
        TestServer.login();
        String token = UserSession.getInstance().token;
        UserSession.getInstance().clearSession();
        MainActivity activity = start("{\"token\":\"" + token + "\"}");
        // saveConfig writes appConfig.json into the app's files directory.
        assertTrue(new File(activity.getFilesDir(), "appConfig.json").exists());
        // signed in, and the refreshed token saved
        TestServer.waitFor(() -> !token.equals(AppConfig.getInstance().getString("token")));
        assertTrue(UserSession.getInstance().isLoggedIn());
        assertNotEquals("", AppConfig.getInstance().getString("token"));
        // the account tab, drawn before the sign-in ended, refreshes when shown
        activity.findViewById(R.id.tvTabMine).performClick();
        TextView coin = activity.findViewById(R.id.tvCoin);
        // The coin label is awaited, because its value arrives only after the tab refreshes from
        // the server.
        TestServer.waitFor(() -> coin.getText().toString().equals("金币:100"));
        assertTrue(UserSession.getInstance().isLoggedIn());
    }

    @Test
    public void unwritableLogFileLeavesLoggingWorking() throws Exception {
        MainActivity activity = start(null);
        File folder = new File(AppUtils.getFilesPath(activity));
        folder.mkdirs();
        // a file where the log folder goes
        new File(folder, "rplog").createNewFile();
        try {
            // The test passes if init and logInfo do not throw. The finally block re-initialises
            // the logger so later tests do not keep this setting.
            RpLogger.init(activity, false, true);
            RpLogger.logInfo("no file for this line");
        } finally {
            RpLogger.init(activity, false, false);
        }
    }

    @Test
    public void rejectedTokenLeavesUserSignedOut() {
        // show_log is set so the start-up sign-in result is logged. The log line under the
        // FloatWindow tag is the only signal the test waits on.
        start("{\"token\":\"bad-token\",\"show_log\":true}");
        TestServer.waitFor(() -> ShadowLog.getLogsForTag("FloatWindow").stream()
                .anyMatch(log -> log.msg.equals("loginByToken result:201")));
        assertFalse(UserSession.getInstance().isLoggedIn());
    }
}
