// Stand-in for the WeChat sign-in SDK, which can't be had here. requestWechatLogin plays the part of
// the WeChat app: the user approves at once, and the auth code comes back to the login screen as the
// app-internal broadcast it listens for. The API replacement takes a WeChat code as "wx-" + the
// account's openid; the WeChat account on this phone is openid "demo" (the seed's WeChat user).
package com.welbebex;

import android.content.Context;
import android.content.Intent;

public class LoginSdk {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }

    public static void requestWechatLogin() {
        Intent intent = new Intent("com.example.broadcast.MY_BROADCAST");
        intent.setPackage(context.getPackageName());
        intent.putExtra("code", "wx-demo");
        RpLogger.logInfo("LoginSdk requestWechatLogin");
        context.sendBroadcast(intent);
    }
}
