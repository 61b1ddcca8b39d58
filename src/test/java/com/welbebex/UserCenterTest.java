/*
 * Tests the account tab of MainActivity: the profile it loads from the test server when signed in,
 * its defaults when signed out, its reload when the tab is shown again, and the screens and tab
 * its buttons lead to. Each test builds a new MainActivity and switches to the tab by clicking
 * tvTabMine.
 */
package com.welbebex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        TestServer.start();
        TestServer.reset();
        UserSession.getInstance().clearSession();
    }

    private void openAccountTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tvTabMine).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void signedInShowsProfile() {
        TestServer.login();
        openAccountTab();
        // Both must hold, since the coin text and the avatar bitmap may arrive at different times.
        TestServer.waitFor(() -> text(R.id.tvCoin).equals("金币:100")
                && ((ImageView) activity.findViewById(R.id.rivHeadImg)).getDrawable() instanceof BitmapDrawable);
        assertEquals("test", text(R.id.tvUserInfo));
        assertEquals("LV.2", text(R.id.tvPhone));
    }

    @Test
    public void signedOutShowsDefaultsAndShowingTheTabRefreshes() {
        openAccountTab();
        TestServer.waitFor(() -> text(R.id.tvCoin).equals("金币:0"));
        assertEquals("LV.0", text(R.id.tvPhone));
        assertEquals(activity.getString(R.string.log_in), text(R.id.tvUserInfo));
        // signed in while the tab was drawn (as the start-up sign-in may end late)
        TestServer.login();
        // Leaving the tab and showing it again is what makes it reload, so the signed-in coin
        // count then appears.
        activity.findViewById(R.id.tvTabDevice).performClick();
        activity.findViewById(R.id.tvTabMine).performClick();
        TestServer.waitFor(() -> text(R.id.tvCoin).equals("金币:100"));
    }

    private Class<?> opened(int id) {
        activity.findViewById(id).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // getIntentClass gives the started component's class, so each check names the screen the
        // click opened; null means the click started nothing.
        return intent == null ? null : shadowOf(intent).getIntentClass();
    }

    @Test
    public void buttonsOpenScreensAndDeviceTab() {
        openAccountTab();
        assertEquals(AppUserLoginActivity.class, opened(R.id.llLogin));
        assertEquals(AppSettingActivity.class, opened(R.id.ivSetting));
        assertEquals(AppMessageActivity.class, opened(R.id.ivMessage));
        assertEquals(AppContactUsActivity.class, opened(R.id.tvContactUs));
        activity.findViewById(R.id.tvMyDevice).performClick();
        // The click switches the pager to page 0, the device tab.
        TestServer.waitFor(() -> ((ViewPager) activity.findViewById(R.id.vpMain)).getCurrentItem() == 0);
    }

    @Test
    public void signedInLoginRowOpensUserSettings() {
        TestServer.login();
        openAccountTab();
        assertEquals(AppUserSettingActivity.class, opened(R.id.llLogin));
    }
}
