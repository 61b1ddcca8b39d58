/*
 * Drives the login screen under Robolectric against the local test server, covering every sign-in
 * route. Before each test, setUp resets the server, clears the session, reloads the config and
 * then builds a fresh activity. The helpers type into fields and click with at least a second
 * between clicks, then run the main looper so that work posted by a click executes. Results that
 * arrive later, such as a server toast or the screen finishing, are awaited through
 * TestServer.waitFor instead of being asserted straight away.
 */
package com.welbebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Kept so the SMS test can read the code the server recorded for a phone number.
     */
    private ApiServer server;
    private AppUserLoginActivity login;
    /**
     * Time of the previous click in milliseconds; it starts at 0, so the first click of a test
     * never waits.
     */
    private long lastClick;

    @Before
    public void setUp() {
        server = TestServer.start();
        TestServer.reset();
        UserSession.getInstance().clearSession();
        // The config is loaded before the activity is built, because the screen fills its fields
        // from saved values when it is created, as the remembered-password test shows.
        AppConfig.getInstance().load(RuntimeEnvironment.getApplication());
        login = Robolectric.buildActivity(AppUserLoginActivity.class).setup().get();
    }

    /** Clicks as a user does: the screen ignores clicks less than a second apart. */
    private void click(int id) throws InterruptedException {
        // Waits until 1010 ms have passed since the last click, which is a 10 ms margin over the
        // one-second guard. Example: with the last click at 5000 and now at 5400, the sleep is
        // 5000 + 1010 - 5400 = 610 ms. If more than a second has already passed, Math.max turns
        // the negative value into 0.
        Thread.sleep(Math.max(0, lastClick + 1010 - System.currentTimeMillis()));
        login.findViewById(id).performClick();
        // Recorded after the click, so the next gap is measured from the moment this click
        // happened.
        lastClick = System.currentTimeMillis();
        // Runs the handlers the click posted, so toasts and view changes made on the main thread
        // are visible to the asserts.
        ShadowLooper.idleMainLooper();
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    private void agree() {
        ((CheckBox) login.findViewById(R.id.cbPolicyAgreed)).setChecked(true);
    }

    private static void toast(String text) {
        // Compares the latest toast exactly. The message can come from a server reply after the
        // click returns, so the test waits for it.
        TestServer.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void everySignInNeedsThePolicyAgreed() throws Exception {
        // Every entry point that can sign in or leave the screen is tried without the policy box
        // checked.
        for (int id : new int[]{R.id.btnLogin, R.id.ivWechat, R.id.ivQQ, R.id.tvQrLogin, R.id.tvRegister}) {
            // Cleared before each click, so a toast left by the previous entry point cannot
            // satisfy the assertion.
            ShadowToast.reset();
            click(id);
            // Checked without waiting: the agreement check runs synchronously within the click.
            assertEquals("请勾选同意协议后继续", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(UserSession.getInstance().isLoggedIn());
    }

    @Test
    public void passwordLoginRefusesEmptyFieldsAndWrongPassword() throws Exception {
        agree();
        // Empty name first, then empty password, and finally a wrong password, which is refused by
        // the server rather than by local checks.
        type(R.id.etName, "");
        click(R.id.btnLogin);
        toast(login.getString(R.string.toast_name_wrong));
        type(R.id.etName, "test");
        type(R.id.etPsw, "");
        click(R.id.btnLogin);
        toast(login.getString(R.string.toast_psw_wrong));
        type(R.id.etPsw, "654321");
        click(R.id.btnLogin);
        toast("登录失败");
        // A failed sign-in leaves the screen open.
        assertFalse(login.isFinishing());
    }

    @Test
    public void passwordLoginKeepsNameAndRememberedPassword() throws Exception {
        agree();
        type(R.id.etName, "test");
        type(R.id.etPsw, "123456");
        click(R.id.btnLogin);
        // The screen finishing is the sign-of-success the tests wait on.
        TestServer.waitFor(login::isFinishing);
        assertEquals("test", UserSession.getInstance().userName);
        // the next visit finds both filled in; without "remember" only the name is kept
        login = Robolectric.buildActivity(AppUserLoginActivity.class).setup().get();
        assertEquals("test", text(R.id.etName));
        assertEquals("123456", text(R.id.etPsw));
        ((CheckBox) login.findViewById(R.id.cbRemember)).setChecked(false);
        click(R.id.btnLogin);
        TestServer.waitFor(login::isFinishing);
        assertEquals("test", AppConfig.getInstance().getString("user_name"));
        assertEquals("", AppConfig.getInstance().getString("pwd"));
    }

    @Test
    public void modeLinkSwitchesBetweenTheForms() throws Exception {
        // The same two views are toggled in place, so references taken once stay valid across
        // clicks.
        View password = login.findViewById(R.id.llInputPassword);
        View code = login.findViewById(R.id.llInputCode);
        // The link's label always names the mode the user can switch to, not the one that is
        // showing.
        click(R.id.tvLoginControl);
        assertEquals(View.GONE, password.getVisibility());
        assertEquals(View.VISIBLE, code.getVisibility());
        assertEquals("密码登录", text(R.id.tvLoginControl));
        click(R.id.tvLoginControl);
        assertEquals(View.VISIBLE, password.getVisibility());
        assertEquals(View.GONE, code.getVisibility());
        assertEquals("验证码登录", text(R.id.tvLoginControl));
    }

    @Test
    public void smsLoginWithTheCodeTheServerSent() throws Exception {
        agree();
        click(R.id.tvLoginControl);
        // Ten digits are refused at once with a toast. The eleven-digit number below is accepted.
        type(R.id.etPhoneNum, "1380013800");
        click(R.id.tvGetCode);
        assertEquals("手机号不正确", ShadowToast.getTextOfLatestToast());
        type(R.id.etPhoneNum, "13800138000");
        click(R.id.tvGetCode);
        // The code button is disabled for the whole countdown.
        assertFalse(login.findViewById(R.id.tvGetCode).isEnabled());
        // After two simulated seconds the label reads 58, so the countdown starts at 60 and ticks
        // once per second.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("获取验证码(58)", text(R.id.tvGetCode));
        // Advancing past the end of the countdown restores the plain label and enables the button
        // again.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("获取验证码", text(R.id.tvGetCode));
        assertTrue(login.findViewById(R.id.tvGetCode).isEnabled());
        // Waits until the server has recorded a code for the number, then types that exact code.
        TestServer.waitFor(() -> server.smsCode("13800138000") != null);
        type(R.id.etCode, server.smsCode("13800138000"));
        click(R.id.btnLogin);
        TestServer.waitFor(login::isFinishing);
        assertEquals("test", UserSession.getInstance().userName);
        // A successful SMS login also saves the phone number in the config.
        assertEquals("13800138000", AppConfig.getInstance().getString("phone_num"));
    }

    @Test
    public void qrLoginSignsInOnceAnotherPhoneBindsThisOne() throws Exception {
        agree();
        click(R.id.tvQrLogin);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // the other phone reads the code ...
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.ivQrCode)).getDrawable()).getBitmap();
        int w = qr.getWidth(), h = qr.getHeight();
        int[] pixels = new int[w * h];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        // PURE_BARCODE tells ZXing the image holds only the code, with no surrounding picture to
        // search.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        // Reverses the encoding: URL-safe Base64 decode, XOR each byte with 0x88, then skip the
        // four header bytes and parse the rest as JSON.
        byte[] raw = Base64.decode(text, Base64.URL_SAFE);
        for (int i = 0; i < raw.length; i++)
            raw[i] ^= 0x88;
        JSONObject info = new JSONObject(new String(raw, 4, raw.length - 4));
        // ... and binds this phone's room to its account as BindTask does
        TestServer.login();
        String deviceInfo = info.getString("device_info");
        // A one-element array, because the lambda below cannot assign a local variable.
        AuthResult[] room = new AuthResult[1];
        // Retries authorize until it reports success. The result is kept for its deviceId.
        TestServer.waitFor(() -> (room[0] = DataCache.getInstance().authorize(deviceInfo, "")).success);
        // The session is cleared so that the sign-in checked below can only come from the login
        // screen reacting to the binding.
        UserSession.getInstance().clearSession();
        // Binds using the rnd_pass carried in the QR code. Afterwards the screen finishes as that
        // user, with state 1 and is_subphone saved as 1.
        ServerApi.getInstance().addPhoneToRoom(room[0].deviceId, info.getString("rnd_pass"), 1);
        TestServer.waitFor(login::isFinishing);
        assertEquals("test", UserSession.getInstance().userName);
        assertEquals(1, UserSession.getInstance().state);
        assertEquals(1, AppConfig.getInstance().getInt("is_subphone"));
    }

    @Test
    public void wechatLoginSignsInThroughTheSdk() throws Exception {
        agree();
        click(R.id.ivWechat);
        TestServer.waitFor(login::isFinishing);
        // The user name comes from the WeChat account, not from the password user.
        assertEquals("wx_demo", UserSession.getInstance().userName);
    }

    @Test
    public void qqAndRegisterAreNotOffered() throws Exception {
        agree();
        // The click helper keeps the two clicks a second apart. Each click only shows a toast and
        // starts nothing.
        click(R.id.ivQQ);
        assertEquals("暂不支持", ShadowToast.getTextOfLatestToast());
        click(R.id.tvRegister);
        assertEquals("未提供注册", ShadowToast.getTextOfLatestToast());
    }
}
