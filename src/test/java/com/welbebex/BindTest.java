/*
 * Drives the account tab's scan-to-bind flow: a scanner result is injected as an activity result,
 * the confirmation dialog is accepted, and the toasts and the refreshed device list show the
 * outcome. Setup reuses DeviceListTest's fixture and launch helpers, so both tests start the app
 * the same way.
 */
package com.welbebex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BindTest {
    final DeviceListTest app = new DeviceListTest();

    /** Signed in, on the account tab, with the camera allowed. */
    @Before
    public void setUp() {
        app.setUp();
        TestServer.login();
        DeviceListTest.start(app);
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.activity.findViewById(R.id.tvTabMine).performClick();
        TestServer.waitFor(() -> app.activity.findViewById(R.id.ivScan).isShown());
    }

    /** The code that the other phone's QR login shows for its device id. */
    static String qr(String deviceId, String rndPass) {
        // time_stamp is fixed at 1, and deviceId and rndPass are inserted without escaping, so
        // they must not contain quotes.
        byte[] json = ("{\"device_info\":\"" + deviceId + "\",\"time_stamp\":1,\"rnd_pass\":\"" + rndPass + "\"}").getBytes();
        byte[] code = new byte[json.length + 4];
        // Four fixed header bytes go before the JSON; every byte, header included, is then XORed
        // with 0x88 and the result is Base64-encoded in URL-safe form.
        System.arraycopy(new byte[]{-123, -122, -125, -124}, 0, code, 0, 4);
        System.arraycopy(json, 0, code, 4, json.length);
        for (int i = 0; i < code.length; i++)
            code[i] ^= 0x88;
        return Base64.encodeToString(code, Base64.URL_SAFE);
    }

    /** Taps scan; the scanner returns text as AppQrCodeActivity does. */
    void scan(String text) {
        app.activity.findViewById(R.id.ivScan).performClick();
        // Takes the activity that the scan icon started for a result and answers it as the scanner
        // would, with the text under the device_info extra.
        ShadowActivity.IntentForResult scanner = shadowOf(app.activity).getNextStartedActivityForResult();
        shadowOf(app.activity).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("device_info", text));
        // Runs the posted result handling before the caller looks for dialogs or toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void confirmUntilToast(String toast) {
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnOk).performClick();
        TestServer.waitFor(() -> ShadowToast.showedToast(toast));
    }

    @Test
    public void confirmedScanBindsDeviceThatNextRefreshLists() {
        scan(qr("dev-2001", "654321"));
        confirmUntilToast("授权成功");
        TestServer.waitFor(() -> ServerApi.getInstance().getHaveInfoList().contains("R2001"));
        app.activity.findViewById(R.id.tvTabDevice).performClick();
        DeviceListTest.pull(app.list.swipeRefreshLayout);
        // The count shows five devices after the bind, where DeviceListTest's start shows four.
        TestServer.waitFor(() -> "1/5".equals(DeviceListTest.text(app.list.getView(), R.id.tvCount)));
        // R1004, listed before it, has no screenshot; the new device's still loads
        TestServer.waitFor(() -> DataCache.getInstance().devices.get(4).getBitmap() != null);
    }

    @Test
    public void malformedCodeToasts() {
        // One input decodes as Base64 but is not the expected payload; the other is not Base64 at
        // all.
        for (String text : new String[]{Base64.encodeToString("not a device".getBytes(), Base64.URL_SAFE), "not Base64!"}) {
            // Cleared on each round, so the second wait cannot pass on the first input's toast.
            ShadowToast.reset();
            scan(text);
            TestServer.waitFor(() -> "二维码结果有误".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void wrongPasswordToastsServerReason() {
        scan(qr("dev-1001", "000000"));
        confirmUntilToast("设备添加失败");
        assertTrue(ShadowToast.showedToast("房间密码错误"));
    }

    @Test
    public void unknownDeviceFailsAuthorization() {
        scan(qr("dev-9999", "123456"));
        confirmUntilToast("授权失败-设备不存在");
    }
}
