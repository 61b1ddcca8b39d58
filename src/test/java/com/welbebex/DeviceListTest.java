/*
 * Covers the launcher's device tab against TestServer. Pulling loads the devices as pager pages
 * after a leading add panel, each page shows state, expiry and position, and taps either open the
 * control screen or toast the reason. The adapter and DeviceShow are also checked for filling
 * their views. setUp resets the server, the session and the cached devices so no test sees
 * another's state, and the static helpers are shared with BindTest.
 */
package com.welbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    MainActivity activity;
    DeviceListFragment list;

    @Before
    public void setUp() {
        TestServer.start();
        TestServer.reset();
        UserSession.getInstance().clearSession();
        // Also drops the cached device list that refreshDevices fills in other tests.
        SessionManager.getInstance().reset();
    }

    /** Starts the app on its device tab. */
    static DeviceListFragment start(DeviceListTest t) {
        t.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The device fragment is looked up among the fragment manager's fragments rather than by
        // pager position.
        for (Fragment f : t.activity.getSupportFragmentManager().getFragments())
            if (f instanceof DeviceListFragment)
                t.list = (DeviceListFragment) f;
        return t.list;
    }

    /** A pull-to-refresh (Robolectric never ends the spinner's view animation, which calls the
     * listener after a drag, so the layout's own showWithAnimation stands in), then the refresh. */
    static void pull(VerticalSwipeRefreshLayout v) {
        v.showWithAnimation();
        // Three seconds of main-looper time let the refresh posted by the pull, and any follow-up
        // messages, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The view of the device page for room id ("" = the add panel), after showing that page. */
    View page(int index, String roomId) {
        ((ViewPager) list.getView().findViewById(R.id.vpDeviceList)).setCurrentItem(index);
        // Idling lets the pager create the child fragment for the new page before the search.
        shadowOf(Looper.getMainLooper()).idle();
        // Every child fragment is cast to DeviceDetailFragment, so this helper assumes the pager
        // holds only those.
        for (Fragment f : list.getChildFragmentManager().getFragments())
            if (((DeviceDetailFragment) f).device.getRoomId().equals(roomId))
                return f.getView();
        // When no page holds that room, the helper fails and names the missing id.
        throw new AssertionError(roomId);
    }

    /** The app's start with the list already read once, so its pages come from the cache
     * (the start's own refresh waits 2 s of the paused clock, and no image loads race the test). */
    void startWithDevices() {
        TestServer.login();
        DataCache.getInstance().refreshDevices();
        start(this);
        TestServer.waitFor(() -> "1/4".equals(text(list.getView(), R.id.tvCount)));
    }

    @Test
    public void pullLoadsDevicesAsPages() {
        TestServer.login();
        start(this);
        pull(list.swipeRefreshLayout);
        // The counter reads current page over device count; the add panel at index 0 shifts the
        // device pages by one, so page 1 shows 1/4.
        TestServer.waitFor(() -> "1/4".equals(text(list.getView(), R.id.tvCount)));
        // Four devices plus the add panel.
        assertEquals(5, ((ViewPager) list.getView().findViewById(R.id.vpDeviceList)).getAdapter().getCount());
        assertEquals("R1001(在线)", text(page(1, "R1001"), R.id.tvItemRoomId));
        assertEquals(View.VISIBLE, page(0, "").findViewById(R.id.llDeviceAdd).getVisibility());
    }

    @Test
    public void pagesShowStateExpiryAndPosition() {
        startWithDevices();
        assertEquals("到期时间：2099-12-31 23:59:59", text(page(1, "R1001"), R.id.tvItemRoomTime));
        assertEquals("R1002(离线)", text(page(2, "R1002"), R.id.tvItemRoomId));
        assertEquals("R1003(验证码已修改)", text(page(3, "R1003"), R.id.tvItemRoomId));
        // The last page shown was index 3, so the counter follows the pager.
        assertEquals("3/4", text(list.getView(), R.id.tvCount));
    }

    @Test
    public void signedOutPullLoadsNone() {
        start(this);
        pull(list.swipeRefreshLayout);
        // Signed out, the refresh still ends its spinner and leaves only the add panel, with the
        // counter hidden.
        assertFalse(list.swipeRefreshLayout.isRefreshing());
        assertEquals(1, ((ViewPager) list.getView().findViewById(R.id.vpDeviceList)).getAdapter().getCount());
        assertEquals(View.GONE, list.getView().findViewById(R.id.tvCount).getVisibility());
    }

    @Test
    public void refreshButtonLoadsScreenshot() {
        startWithDevices();
        View p = page(1, "R1001");
        ImageView image = p.findViewById(R.id.ivDeviceItemShow);
        // No screenshot loads at start in this setup, so only the refresh button can fill the
        // image.
        assertNull(image.getDrawable());
        p.findViewById(R.id.tvDeviceRefresh).performClick();
        TestServer.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
    }

    String tap(int index, String roomId) {
        page(index, roomId).findViewById(R.id.ivDeviceItemShow).performClick();
        // Waits for whichever outcome the tap produces, a toast or a started activity.
        TestServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(activity).peekNextStartedActivity() != null);
        String toast = ShadowToast.getTextOfLatestToast();
        // Reset so the next tap's toast is not taken for this one; a null return means no toast
        // was shown.
        ShadowToast.reset();
        return toast;
    }

    @Test
    public void tapOpensValidDeviceOrToastsReason() {
        startWithDevices();
        // R1002 is offline, R1003 has a changed code and R1004 is past its expiry, and each is
        // refused with its own toast.
        assertEquals("设备不在线", tap(2, "R1002"));
        assertEquals("验证码已修改", tap(3, "R1003"));
        assertEquals("设备已过期", tap(4, "R1004"));
        // A valid device gives no toast and starts DeviceControlActivity instead.
        assertEquals(null, tap(1, "R1001"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceControlActivity.class.getName(), intent.getComponent().getClassName());
        // The extra is Gson JSON of TaskInfo, so every connection field, roomToken included, must
        // survive the round trip, while the transient bitmap does not travel.
        TaskInfo sent = new Gson().fromJson(intent.getStringExtra("RealDevice"), TaskInfo.class);
        assertEquals("R1001 ws://127.0.0.1:9001/rtc sig-1001 10001 ptk-1001 rtk-1001", String.join(" ", sent.getRoomId(),
                sent.getRoomAddr(), sent.getParamAddr(), sent.getParamId(), sent.getParamToken(), sent.getRoomToken()));
    }

    @Test
    public void addPanelSwitchesToAccountTab() {
        start(this);
        page(0, "").findViewById(R.id.llDeviceAdd).performClick();
        TestServer.waitFor(() -> ((ViewPager) activity.findViewById(R.id.vpMain)).getCurrentItem() == 1);
    }

    @Test
    public void accountTabPullStopsItsSpinner() {
        start(this);
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof UserCenterFragment) {
                // UserCenterFragment keeps its own VerticalSwipeRefreshLayout, which is driven
                // with the same pull helper.
                VerticalSwipeRefreshLayout spinner = ((UserCenterFragment) f).refreshLayout;
                pull(spinner);
                TestServer.waitFor(() -> !spinner.isRefreshing());
                return;
            }
        // Reached only when no UserCenterFragment was attached.
        throw new AssertionError();
    }

    @Test
    public void deviceShowAndAdapterFillViews() {
        TestServer.login();
        DataCache.getInstance().refreshDevices();
        LinearLayout parent = new LinearLayout(RuntimeEnvironment.getApplication());
        DataCache.getInstance().devices.get(0).setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        DeviceListAdapter adapter = new DeviceListAdapter(parent.getContext(), DataCache.getInstance().devices);
        View row = adapter.getView(0, null, parent);
        // The adapter turns one device's specs into three labelled lines.
        assertEquals("机型 Pixel 6\n内存 8G\n系统 安卓12", text(row, R.id.tvPhoneInfo));
        assertEquals("游戏挂机 15 R1001", text(row, R.id.tvPhoneIntro) + " " + text(row, R.id.tvPhonePrice) + " " + text(row, R.id.tvRoomId));
        // recycled for a device with no screenshot yet, the row shows none of the first one's
        adapter.getView(1, row, parent);
        assertNull(((ImageView) row.findViewById(R.id.item_image)).getDrawable());
        DeviceShow show = new DeviceShow(parent.getContext(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.PhoneInfo, "机型 X").addAttribute(R.attr.PhoneIntro, "简介").addAttribute(R.attr.PhonePrice, "9").build());
        assertEquals("机型 X 简介 9", text(show, R.id.tvPhoneInfo) + " " + text(show, R.id.tvPhoneIntro) + " " + text(show, R.id.tvPhonePrice));
        // With only text attributes given, the image view is still expected to hold a drawable.
        assertNotNull(((ImageView) show.findViewById(R.id.item_image)).getDrawable());
    }
}
