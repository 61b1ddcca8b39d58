/*
 * Calls ServerApi and UserSession directly against the test server, with no UI involved. Each test
 * starts signed out and sends no token, because setUp resets the server, clears the session and
 * sets an empty token. Most calls return the server's JSON reply as a string with a code field,
 * which json() parses. The tests cover password, token, SMS and WeChat sign-in, room listings and
 * publishing, sub-phone binding, image upload and download, and the values returned when the
 * server is stopped.
 */
package com.welbebex;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    ServerApi api;
    UserSession session;

    @Before
    public void setUp() {
        TestServer.start();
        TestServer.reset();
        api = ServerApi.getInstance();
        session = UserSession.getInstance();
        session.clearSession();
        // An empty token on top of clearSession, so no token left by an earlier test is sent.
        session.setToken("");
    }

    static JSONObject json(String resp) throws Exception {
        return new JSONObject(resp);
    }

    @Test
    public void passwordLoginTokensAndProfile() throws Exception {
        // A wrong password returns false and creates no session.
        assertFalse(session.loginWithPassword("test", "654321"));
        assertFalse(session.isLoggedIn());
        TestServer.login();
        assertEquals("测试用户", session.realName);
        assertEquals(100, session.coin);
        assertEquals(2, session.vip);
        assertEquals("13800138000", json(api.getUserMsg()).getJSONObject("data").getString("phone"));
        String old = session.token;
        // A refresh returns a new token, but the old one keeps working. A token the server never
        // issued refreshes to an empty string.
        String fresh = api.refreshToken(old);
        assertNotEquals("", fresh);
        assertNotEquals(old, fresh);
        // a request already sent with the old token is not refused
        assertEquals(200, json(api.loadUserWithToken(old)).getInt("code"));
        assertEquals("", api.refreshToken("never-given"));
        // a token the server never gave: 401 clears the session
        session.setToken("never-given");
        assertFalse(session.refreshUserInfo());
        assertFalse(session.isLoggedIn());
        AtomicReference<String> result = new AtomicReference<>();
        // The callback gets the code and the message, so 202test means code 202 with message test.
        // The session then holds a rotated token.
        assertTrue(session.loginByToken(fresh, (code, msg) -> result.set(code + msg)));
        assertEquals("202test", result.get());
        assertNotEquals(fresh, session.token);
        assertEquals(200, json(api.loadUserWithToken(session.token)).getInt("code"));
    }

    @Test
    public void smsLoginNeedsTheCodeTheServerMade() throws Exception {
        // A malformed number gets 400. The accepted number is looked up below without its +86
        // prefix.
        assertEquals(400, json(api.getSmsCode("+86123")).getInt("code"));
        assertEquals(200, json(api.getSmsCode("+8613800138000")).getInt("code"));
        String code = TestServer.start().smsCode("13800138000");
        assertTrue(code.matches("\\d{6}"));
        // Picks a six-digit value that is sure to differ from the real code.
        String wrong = code.equals("000000") ? "111111" : "000000";
        assertFalse(session.loginBySmsCode("+8613800138000", wrong));
        assertTrue(session.loginBySmsCode("+8613800138000", code));
        assertEquals("test", session.userName);
        // The same code is refused a second time, so a code works only once.
        assertFalse(session.loginBySmsCode("+8613800138000", code));
    }

    @Test
    public void wechatUserAndCancelledAccount() throws Exception {
        assertFalse(session.loginByWx("nonsense"));
        assertTrue(session.loginByWx("wx-demo"));
        assertEquals("wx_demo", session.userName);
        assertTrue(session.loadWxUserInfo());
        assertEquals("微信用户", session.nickname);
        // The avatar URL must serve an image that decodes.
        assertNotNull(BitmapFactory.decodeStream(new URL(session.headImgUrl).openStream()));
        // After the account is marked invalid, its token gets 401 and the same WeChat login is
        // refused. A different WeChat code still creates a new user.
        assertEquals(200, json(api.setUserInvalid()).getInt("code"));
        assertEquals(401, json(api.getUserMsg()).getInt("code"));
        assertFalse(session.loginByWx("wx-demo"));
        assertTrue(session.loginByWx("wx-newcomer"));
        assertEquals("wx_newcomer", session.userName);
        TestServer.login();
        // With a password session, WeChat user info cannot be loaded.
        assertFalse(session.loadWxUserInfo());
    }

    @Test
    public void roomListsStatusVersionAndPublishing() throws Exception {
        // Without a token the list is refused with 401.
        assertEquals(401, json(api.getHaveInfoList()).getInt("code"));
        TestServer.login();
        JSONArray rooms = json(api.getHaveInfoList()).getJSONArray("data");
        assertEquals(4, rooms.length());
        JSONObject room = rooms.getJSONObject(0);
        assertEquals("R1001", room.getString("rtcroom_id"));
        assertEquals("2099-12-31 23:59:59", room.getString("expire_time"));
        // The listing never exposes a room_password field.
        assertFalse(room.has("room_password"));
        assertEquals(4, json(api.getOwnInfoList()).getJSONObject("data").getInt("total"));
        assertEquals(2, json(api.getSquareDevicesList()).getJSONObject("data").getJSONArray("list").length());
        assertEquals(0, json(api.getPublicStatus("R1002")).getJSONObject("data").getInt("is_public"));
        assertEquals(404, json(api.getPublicStatus("R9999")).getInt("code"));
        // The server time must be within a minute of the local clock.
        assertTrue(Math.abs(api.getServerTime() - System.currentTimeMillis()) < 60000);
        assertEquals(2, api.getAppVersion().versionCode);

        // The publish calls use the device id from the config, which is why it is changed before
        // each call.
        AppConfig.getInstance().deviceId = "dev-pub";
        // An empty room id creates a new room and returns its id. After the second call, the room
        // reads as public with that call's price of 25.
        String id = json(api.publishPhoneInfo("", true, "20", "8核", "闲置", "pw", "")).getJSONObject("data").getString("rtcroom_id");
        assertEquals(200, json(api.publishPhoneInfo(id, false, "25", "8核", "闲置", "pw", "")).getInt("code"));
        JSONObject status = json(api.getPublicStatus(id)).getJSONObject("data");
        assertEquals(1, status.getInt("is_public"));
        assertEquals(25, status.getInt("unit_price"));
        AppConfig.getInstance().deviceId = "dev-1002";
        // A sub-phone may publish R1002 as dev-1002, but R2001 as dev-2001 is refused with 403.
        assertEquals(200, json(api.publishSubPhoneInfo("R1002", false, "9", "", "", "", "")).getInt("code"));
        AppConfig.getInstance().deviceId = "dev-2001";
        assertEquals(403, json(api.publishSubPhoneInfo("R2001", false, "9", "", "", "", "")).getInt("code"));
        // The \A delimiter makes next() return the whole page as one string.
        assertTrue(new Scanner(new URL(ServerApi.getPrivacyPolicyUrl()).openStream(), "UTF-8").useDelimiter("\\A").next().contains("隐私政策"));
    }

    @Test
    public void boundSubPhoneUploadsItsScreenshot() throws Exception {
        AppConfig.getInstance().deviceId = "dev-sub";
        // Before the device is bound, a sub-phone login fails.
        assertFalse(session.loadSubPhoneLoginInfo());
        TestServer.login();
        assertEquals(404, json(api.getRoomInfoByDeviceId("dev-none")).getInt("code"));
        String id = json(api.getRoomInfoByDeviceId("dev-sub")).getJSONObject("data").getString("rtcroom_id");
        // Binding needs the room's password: a wrong one gets 403.
        assertEquals(200, json(api.addPhoneToRoom(id, "246810", 1)).getInt("code"));
        assertEquals(403, json(api.addPhoneToRoom(id, "000000", 1)).getInt("code"));
        // With the session cleared, the bound device id alone is enough to sign in again as the
        // owner.
        session.clearSession();
        assertTrue(session.loadSubPhoneLoginInfo());
        assertEquals("test", session.userName);
        assertTrue(AccountInfo.getInstance().hasCredentials());
        // A room with no screenshot returns an empty path.
        assertEquals("", api.getRoomScreenImg("R2002"));

        File png = File.createTempFile("shot", ".png");
        ImageIO.write(new BufferedImage(30, 50, BufferedImage.TYPE_INT_RGB), "png", png);
        // The screenshot cannot be set until the file has been uploaded, and it cannot be set on
        // R2001.
        assertFalse(api.updateScreenImg(id, "shot.png"));
        assertTrue(api.uploadImage(png.getPath(), "shot.png"));
        assertTrue(api.updateScreenImg(id, "shot.png"));
        assertFalse(api.updateScreenImg("R2001", "shot.png"));
        String path = api.getRoomScreenImg(id);
        assertEquals("/public/storage/uploaded/shot.png", path);
        AtomicReference<Bitmap> got = new AtomicReference<>();
        // The download result arrives through the callback, so the bitmap is awaited. Its 30x50
        // size shows the uploaded image came back intact.
        assertTrue(api.downloadImage("", path, (code, bitmap, url) -> got.set(bitmap)));
        TestServer.waitFor(() -> got.get() != null);
        assertEquals(30, got.get().getWidth());
        assertEquals(50, got.get().getHeight());
    }

    @Test
    public void stoppedServerGivesTheFailureValues() throws Exception {
        TestServer.login();
        File png = File.createTempFile("shot", ".png");
        AtomicReference<String> done = new AtomicReference<>();
        // Runs the block while the server is down. Each call must return its failure value: false,
        // an empty string, null or 0.
        TestServer.whileStopped(() -> {
            assertFalse(session.loginWithPassword("test", "123456"));
            assertEquals("", api.getHaveInfoList());
            assertEquals("", api.getUserMsg());
            assertEquals("", api.refreshToken(session.token));
            assertNull(api.getAppVersion());
            assertEquals(0, api.getServerTime());
            assertFalse(api.uploadImage(png.getPath(), "shot.png"));
            api.downloadImage("", "R1001.png", (code, bitmap, url) -> done.set(code + " " + bitmap));
            TestServer.waitFor(() -> done.get() != null);
        });
        // The download callback reports code -1 with a null bitmap. This is checked after the
        // block, once the value has been set.
        assertEquals("-1 null", done.get());
    }
}
