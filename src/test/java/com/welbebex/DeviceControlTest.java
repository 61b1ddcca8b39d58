/*
 * Exercises the device control screen, reading RtcDecode's log to learn what was sent. open()
 * starts the screen from the first cached device as the list does, supplies a surface by calling
 * the activity's texture callback directly, and waits for the loading view to go. The tests then
 * check key and touch payloads, the reactions to DecodeMsg, the teardown of the idle check and the
 * back-key exit prompt.
 */
package com.welbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
    ActivityController<DeviceControlActivity> controller;
    DeviceControlActivity activity;

    /** What RtcDecode logged (it logs each call it gets) since the last call. */
    static String decoderLog() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(RpLogger.TAG))
            if (item.msg.startsWith("RtcDecode"))
                sb.append(item.msg).append('\n');
        ShadowLog.clear();
        return sb.toString();
    }

    /** Opens the control screen as the device list does for the first device, and lets its
     * screen surface appear, which starts decoding. */
    @Before
    public void open() {
        TestServer.start();
        TestServer.reset();
        TestServer.login();
        DataCache.getInstance().refreshDevices();
        // Uses the same extra name and Gson form as the device list when it opens a device, which
        // DeviceListTest.tapOpensValidDeviceOrToastsReason checks.
        Intent intent = new Intent().putExtra("RealDevice", new Gson().toJson(DataCache.getInstance().devices.get(0)));
        controller = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup();
        activity = controller.get();
        RpLogger.init(activity, true, false);
        // Drops the set-up logging, so decoder assertions see only what follows.
        ShadowLog.clear();
        SurfaceTexture texture = new SurfaceTexture(0);
        activity.surfaceView.setSurfaceTexture(texture);
        // The surface is attached and the callback is invoked by hand with a 320×480 size;
        // decoding starts from here.
        activity.onSurfaceTextureAvailable(texture, 320, 480);
        TestServer.waitFor(() -> activity.findViewById(R.id.llLoading).getVisibility() == View.GONE);
    }

    @Test
    public void decodingStartsWithRoomAndConnects() {
        assertTrue(decoderLog().contains("init_dec roomid:R1001"));
        assertEquals("R1001", ((TextView) activity.findViewById(R.id.tvTopTitle)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.llErrorShow).getVisibility());
    }

    @Test
    public void buttonsSendKeys() {
        int[] ids = {R.id.ivConBack, R.id.ivConHome, R.id.ivConRecents, R.id.btnRefresh};
        for (int id : ids)
            activity.findViewById(id).performClick();
        String log = decoderLog();
        // The trailing comma stops a code from matching as the prefix of a longer number.
        for (String key : new String[]{"4097", "4098", "4099", "998"})
            assertTrue(log, log.contains("\"action\":" + key + ","));
    }

    String touch() {
        View v = activity.surfaceView;
        long t = SystemClock.uptimeMillis();
        // Touches at half the width and a quarter of the height, so the expected fractions are 0.5
        // and 0.25 whatever size the view was laid out at.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 4f, 0));
        return decoderLog();
    }

    @Test
    public void touchesGoOutAsFractions() {
        String log = touch();
        assertTrue(log, log.contains("\"action\":0,\"x\":0.5,\"y\":0.25"));
    }

    @Test
    public void errorTypeShowsErrorAndRotationTurns() {
        // The msg field holds escaped JSON: the outer message has type 1025, and its msg is JSON
        // with an Orientation field, where 0 expects landscape and 1 expects portrait.
        DeviceControlActivity.DecodeMsg("{\"type\":1025,\"msg\":\"{\\\"Orientation\\\":0}\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        DeviceControlActivity.DecodeMsg("{\"type\":1025,\"msg\":\"{\\\"Orientation\\\":1}\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Type 1002 is expected to show the error panel titled with the code and to stop decoding.
        DeviceControlActivity.DecodeMsg("{\"type\":1002,\"msg\":\"\"}");
        TestServer.waitFor(() -> activity.findViewById(R.id.llErrorShow).getVisibility() == View.VISIBLE);
        assertEquals("错误:1002", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(decoderLog().contains("stop_dec"));
        // After the stop, a touch produces no decoder call at all.
        assertEquals("", touch());
    }

    @Test
    public void closingEndsTheIdleCheck() {
        // left pending, it would post its timeout to the next screen, the only one getInstance() knows
        assertTrue(activity.handler.hasCallbacks(activity.timeoutChecker));
        controller.pause().stop().destroy();
        assertFalse(activity.handler.hasCallbacks(activity.timeoutChecker));
    }

    @Test
    public void backKeyAsksWhileConnected() {
        // true means the activity consumed the key instead of finishing at once.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认退出？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click result run on the main looper before the finishing check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
