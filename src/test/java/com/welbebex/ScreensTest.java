/*
 * Walks the secondary screens reached from the account tab: the agreement pages, the QR scanner,
 * settings, about, play settings, user settings, messages and contact. The open helper clicks a
 * view, takes the intent Robolectric recorded as started, checks its target class and builds that
 * activity from the same intent, so each step follows real navigation. The scanner is fed a
 * synthetic NV21 camera frame that draws a ZXing-encoded QR code. The play-setting test follows a
 * saved value all the way into the decoder's log output.
 */
package com.welbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.TextureView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Kept because open starts from it and the scanner test delivers its result back to it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        TestServer.start();
        TestServer.reset();
        UserSession.getInstance().clearSession();
    }

    private void openAccountTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tvTabMine).performClick();
    }

    /** Clicks view id of from and starts the screen it asks for. */
    private static <T extends Activity> T open(Activity from, int id, Class<T> type) {
        from.findViewById(id).performClick();
        // Takes the intent off Robolectric's queue of started activities. If the click started
        // nothing, it is null and the next line throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The screen shows its title and its back button closes it. */
    private static void assertPlainScreen(Activity screen, String title) {
        assertEquals(title, text(screen, R.id.tvTitle));
        screen.findViewById(R.id.ivBack).performClick();
        // Pressing back is only checked to mark the screen as finishing.
        assertTrue(screen.isFinishing());
    }

    /** From a fresh login screen each time: it ignores a second click within a second. */
    private void assertAgreementLink(int link, String title, String url) {
        AppUserLoginActivity login = open(main, R.id.llLogin, AppUserLoginActivity.class);
        AppAgreementActivity page = open(login, link, AppAgreementActivity.class);
        // The WebView shadow records the last URL passed to it, so no page content is needed.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.wvAgreement)).getLastLoadedUrl());
        assertPlainScreen(page, title);
    }

    @Test
    public void loginAgreementLinksLoadTheirPages() {
        openAccountTab();
        assertAgreementLink(R.id.tvYongHu, "用户协议", ServerApi.getUserAgreementUrl());
        assertAgreementLink(R.id.tvYinSi, "隐私政策", ServerApi.getPrivacyPolicyUrl());
    }

    /** An NV21 preview frame of ShadowCamera's 640x480 preview showing text as a QR code. */
    private static byte[] frame(String text) throws Exception {
        // NV21 for 640x480 is 640 * 480 = 307200 luma bytes followed by 153600 interleaved chroma
        // bytes. The chroma is left at zero, because decoding uses only the luma.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480);
        // The QR matrix is encoded at the full frame size. Dark modules become luma 0 and light
        // ones 255.
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 640; x++)
                nv21[y * 640 + x] = (byte) (code.get(x, y) ? 0 : 255);
        return nv21;
    }

    private AppQrCodeActivity openScanner() {
        TestServer.login();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openAccountTab();
        // Camera permission and a signed-in user are set up before the scanner is opened from the
        // account tab.
        AppQrCodeActivity scanner = open(main, R.id.ivScan, AppQrCodeActivity.class);
        // the system creates the preview surface
        scanner.surfaceCreated(((SurfaceView) scanner.findViewById(R.id.svPreview)).getHolder());
        return scanner;
    }

    @Test
    public void scannedCodeComesBackAsBindDialog() throws Exception {
        // what the other phone's QR login shows: header 0x85 0x86 0x83 0x84 + JSON, XOR 0x88, URL-safe Base64
        byte[] raw = ("\u0085\u0086\u0083\u0084{\"device_info\":\"dev-2001\",\"time_stamp\":1,\"rnd_pass\":\"123456\"}")
                .getBytes(StandardCharsets.ISO_8859_1);
        // The same scrambling that the login test's QR decoding reverses.
        for (int i = 0; i < raw.length; i++)
            raw[i] ^= (byte) 0x88;
        String code = Base64.encodeToString(raw, Base64.URL_SAFE);
        AppQrCodeActivity scanner = openScanner();
        // Feeds the frame straight into the preview callback of the scanner's camera field.
        shadowOf(scanner.camera).invokePreviewCallback(frame(code));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        // The scanned text is returned unchanged, still encoded, in the device_info extra.
        assertEquals(code, result.getStringExtra("device_info"));
        // Handing the result back to the main activity makes it show the bind dialog, which has an
        // OK button.
        shadowOf(main).receiveResult(scanner.getIntent(), Activity.RESULT_OK, result);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.btnOk));
    }

    @Test
    public void frameWithoutCodeKeepsScanningAndBackCancels() {
        AppQrCodeActivity scanner = openScanner();
        // An all-zero luma frame is uniformly dark and holds no code, so the scanner stays open.
        shadowOf(scanner.camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertFalse(scanner.isFinishing());
        scanner.findViewById(R.id.ivBack).performClick();
        assertTrue(scanner.isFinishing());
        // Leaving through back without a scan gives RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }

    private AppSettingActivity openSettings() {
        openAccountTab();
        return open(main, R.id.ivSetting, AppSettingActivity.class);
    }

    @Test
    public void settingsOpenAboutAndControlSettings() {
        AppSettingActivity settings = openSettings();
        AboutActivity about = open(settings, R.id.llAbout, AboutActivity.class);
        assertEquals("welbebex", text(about, R.id.tvAppName));
        assertEquals("版本 1.0", text(about, R.id.tvVersion));
        assertPlainScreen(about, "关于");
        assertPlainScreen(open(settings, R.id.llControlSet, AppControlSettingActivity.class), "控制设置");
    }

    @Test
    public void savedFrameRateReachesDecoder() {
        AppPlaySettingActivity play = open(openSettings(), R.id.llPlaySet, AppPlaySettingActivity.class);
        ((EditText) play.findViewById(R.id.etFrameRate)).setText("20");
        play.findViewById(R.id.btnSave).performClick();
        assertTrue(play.isFinishing());
        // The logger is set up again so that the decoder's start-up line, awaited below, appears
        // in ShadowLog under RpLogger.TAG.
        RpLogger.init(main, true, false);
        TaskInfo room = new TaskInfo();
        // The room is passed to the control screen as Gson JSON in the RealDevice extra.
        room.updateLinks("R1001", "ws://127.0.0.1:9001/rtc", "sig-1001", "10001", "ptk-1001");
        Intent intent = new Intent(main, DeviceControlActivity.class)
                .putExtra("RealDevice", new com.google.gson.Gson().toJson(room));
        DeviceControlActivity control = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup().get();
        SurfaceTexture surface = new SurfaceTexture(0);
        ((TextureView) control.findViewById(R.id.surface_view)).setSurfaceTexture(surface);
        // The texture-ready callback is called directly with a 720x1280 size, as the system would
        // call it once the view has a surface.
        control.onSurfaceTextureAvailable(surface, 720, 1280);
        // The log line holds both the room id and the frame rate, which shows that the saved 20
        // reached the decoder for room R1001.
        TestServer.waitFor(() -> ShadowLog.getLogsForTag(RpLogger.TAG).stream()
                .anyMatch(log -> log.msg.contains("init_dec roomid:R1001, 帧率:20,")));
    }

    @Test
    public void playSettingWithoutNumberIsNotSaved() {
        AppPlaySettingActivity play = open(openSettings(), R.id.llPlaySet, AppPlaySettingActivity.class);
        // Read before the save, so the test can show that an empty field leaves the stored rate
        // unchanged.
        int frameRate = AppConfig.getInstance().frameRate;
        ((EditText) play.findViewById(R.id.etFrameRate)).setText("");
        play.findViewById(R.id.btnSave).performClick();
        // An empty field is refused with a toast, and the screen stays open.
        assertEquals("请输入数字", ShadowToast.getTextOfLatestToast());
        assertFalse(play.isFinishing());
        assertEquals(frameRate, AppConfig.getInstance().frameRate);
    }

    @Test
    public void userSettingsOpensPasswordScreen() {
        TestServer.login();
        AppUserSettingActivity user = open(openSettings(), R.id.llUserManager, AppUserSettingActivity.class);
        assertPlainScreen(open(user, R.id.llModifyPwd, AppUserModifyPwd.class), "修改密码");
    }

    @Test
    public void accountTabOpensMessagesAndContactUs() {
        openAccountTab();
        assertPlainScreen(open(main, R.id.ivMessage, AppMessageActivity.class), "我的消息");
        assertPlainScreen(open(main, R.id.tvContactUs, AppContactUsActivity.class), "联系我们");
    }
}
