/*
 * Runs the login screen, which supports username and password, phone number with SMS code, an
 * authorization code that arrives by broadcast, and QR code login confirmed by polling. Every
 * login goes through messageHandler on the main thread. Message 200 carries a parameter map and
 * starts a worker thread that chooses the login route by which key is non-empty. On success the
 * route posts 202, which saves the session token and closes the screen, and message 3 shows any
 * text as a toast. Before posting, onClick checks for a network connection, applies a one-second
 * click limit and requires policy agreement. The first agreement also loads the device id that QR
 * login needs.
 */
package com.welbebex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.zxing.client.result.ParsedResultType;
import com.mylhyl.zxing.scanner.encode.QREncode;
import com.mylhyl.zxing.scanner.encode.QRLogoBorderType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import vendor.analytics.sdk.core.AnalyticsInitializer;

/**
 * The suppression applies to the anonymous Handler field below, which keeps a reference to this
 * activity.
 */
@SuppressLint("HandlerLeak")
public class AppUserLoginActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * These fields are static, so they are shared by all instances, and each initViews call points
     * them at the newest instance's views.
     */
    private static EditText nameEdit, passwordEdit, phoneEdit, codeEdit;
    private static CheckBox rememberCheck;
    private Button loginButton;
    private TextView registerView, forgetView, qrLoginView, privacyView, userAgreementView, loginModeView, getCodeView;
    private CheckBox showPasswordCheck, policyCheck;
    private ImageView wechatIcon, qqIcon;
    /**
     * Set back to zero each time message 200 starts a login.
     */
    public static int loginAttemptCount;
    /**
     * When true, every onResume empties the name and password boxes, replacing the values
     * initViews loaded from AppConfig.
     */
    public static boolean shouldClearInputs;
    private LinearLayout passwordLayout, codeLayout;
    /**
     * The dialog's cancel listener writes this on the main thread and the QR polling thread reads
     * it; it is set back to false each time a QR dialog is shown.
     */
    private boolean qrCancelled = false;
    /**
     * Makes sure the one-time analytics and device id setup in checkPolicyAgreed runs at most once
     * for each activity instance.
     */
    private boolean policyHandled = false;
    private long lastClickTime = 0;
    /**
     * Counts the ticks of the SMS resend timer from 0 up to 60, then starts again at 0.
     */
    private int codeCountdown = 0;
    private Context appContext;
    public ProgressDialog loadingDialog;
    /**
     * This Handler has no Looper argument, so it binds to the thread that builds the activity, the
     * main thread. Worker threads post to it with these codes: 3 shows msg.obj as a toast, 200
     * starts a login from a parameter map, and 202 marks a login as successful.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    // 显示提示信息
                    Toast.makeText(AppUserLoginActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 200:
                    loadingDialog.show();
                    loginAttemptCount = 0;
                    // The map comes from onClick or from the broadcast receiver, and the keys in
                    // it decide which login route runs.
                    final Map<String, Object> params = (Map<String, Object>) msg.obj;
                    // 启动登录线程
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String result = "";
                            String code = (String)params.get("code");
                            String name = (String)params.get("user_name");
                            String phone = (String)params.get("phone_num");
                            // Both producers always put is_remember; if it were missing, unboxing
                            // the null Boolean would throw.
                            boolean isRemember = (Boolean)params.get("is_remember");
                            // A non-empty code takes priority over user_name, which takes priority
                            // over phone_num. If none of them is set, result stays empty and no
                            // toast appears. For example, the broadcast sets only code and
                            // is_remember, so loginByCode runs.
                            if (!TextUtils.isEmpty(code)) {
                                result = loginByCode(code);
                            } else if (!TextUtils.isEmpty(name)) {
                                String pwd = (String)params.get("pwd");
                                result = loginByUsername(name, pwd, isRemember);
                            } else if (!TextUtils.isEmpty(phone)) {
                                String smsCode = (String)params.get("sms_code");
                                result = loginByPhone(phone, smsCode, isRemember);
                            }
                            // The dialog closes whether the login succeeded or failed.
                            loadingDialog.cancel();
                            // A successful route has already queued 202 before this message 3, so
                            // the handler finishes the screen before the toast appears.
                            if (!TextUtils.isEmpty(result)) {
                                Message.obtain(messageHandler, 3, result).sendToTarget();
                            }
                        }
                    }).start();
                    break;
                case 202:
                    // Saves the token that the successful login left in UserSession under the key
                    // "token", then closes the screen.
                    AppConfig.getInstance().putString("token", UserSession.getInstance().token);
                    finish();
                    break;
            }
        }

    };
    /**
     * Turns the received code extra into a message 200 with is_remember set to false. If the extra
     * is missing, no route matches and the login silently does nothing.
     */
    private BroadcastReceiver wechatCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String code = intent.getStringExtra("code");
            Map<String, Object> params = new HashMap();
            params.put("code", code);
            params.put("is_remember", false);
            RpLogger.logInfo("BroadcastReceiver code received");
            messageHandler.obtainMessage(200, params).sendToTarget();
        }
    };

    /**
     * 登录页初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base context is used later for network checks, LoginSdk setup and colour lookups.
        appContext = getBaseContext();
        setTheme(R.style.AppTheme);
        // requestWindowFeature must come before setContentView, otherwise the platform throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_app_user_login);
        // Sets up LoginSdk before any click can call requestWechatLogin.
        LoginSdk.init(appContext);
        initProgressDialog();
        initViews();
        bindListeners();
        // 初始化隐私协议选中状态
        policyCheck.setChecked(AppConfig.getInstance().getInt("policy_agreed") == 1);
        // 注册授权码广播接收器
        IntentFilter filter = new IntentFilter();
        // Only broadcasts with this exact action reach the receiver; RECEIVER_NOT_EXPORTED limits
        // them to broadcasts sent from inside this app.
        filter.addAction("com.example.broadcast.MY_BROADCAST");
        // Registered here and unregistered in onDestroy, so the registration lasts exactly as long
        // as the activity.
        ContextCompat.registerReceiver(this, wechatCodeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(wechatCodeReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on the first resume right after onCreate, so a true flag wipes the credentials
        // just loaded.
        clearInputs();
    }

    /**
     * 初始化登录加载对话框
     */
    public void initProgressDialog() {
        // Created once and reused by every login attempt; message 200 shows it and the worker
        // cancels it.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loadingtext));
        loadingDialog.setCanceledOnTouchOutside(false); // 点击外部不可取消
    }

    /**
     * 绑定页面点击事件与选中监听器
     */
    private void bindListeners() {
        loginButton.setOnClickListener(this);
        registerView.setOnClickListener(this);
        forgetView.setOnClickListener(this);
        wechatIcon.setOnClickListener(this);
        qqIcon.setOnClickListener(this);
        qrLoginView.setOnClickListener(this);
        privacyView.setOnClickListener(this);
        userAgreementView.setOnClickListener(this);
        loginModeView.setOnClickListener(this);
        getCodeView.setOnClickListener(this);
        showPasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                String psw = passwordEdit.getText().toString();
                if (isChecked)
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                else
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Changing the input type resets the cursor, so it is moved back to the end of the
                // existing text.
                passwordEdit.setSelection(psw.length());
            }
        });
        policyCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            }
        });
    }

    /**
     * 初始化登录页UI
     */
    private void initViews() {
        nameEdit = findViewById(R.id.etName);
        passwordEdit = findViewById(R.id.etPsw);
        phoneEdit = findViewById(R.id.etPhoneNum);
        codeEdit = findViewById(R.id.etCode);
        loginButton = findViewById(R.id.btnLogin);
        registerView = findViewById(R.id.tvRegister);
        forgetView = findViewById(R.id.tvForget);
        showPasswordCheck = findViewById(R.id.cbLaws);
        rememberCheck = findViewById(R.id.cbRemember);
        wechatIcon = findViewById(R.id.ivWechat);
        qqIcon = findViewById(R.id.ivQQ);
        qrLoginView = findViewById(R.id.tvQrLogin);
        policyCheck = findViewById(R.id.cbPolicyAgreed);
        privacyView = findViewById(R.id.tvYinSi);
        userAgreementView = findViewById(R.id.tvYongHu);
        loginModeView = findViewById(R.id.tvLoginControl);
        passwordLayout = findViewById(R.id.llInputPassword);
        codeLayout = findViewById(R.id.llInputCode);
        getCodeView = findViewById(R.id.tvGetCode);
        loginButton.setTextColor(ThemeConfig.getTextColor());
        // The saved pwd is an empty string unless remember was checked at the last successful
        // password login, so this box may start blank.
        nameEdit.setText(AppConfig.getInstance().getString("user_name"));
        passwordEdit.setText(AppConfig.getInstance().getString("pwd"));
        phoneEdit.setText(AppConfig.getInstance().getString("phone_num"));
        // The remember box always starts checked, whatever was chosen last time.
        rememberCheck.setChecked(true);
    }

    /**
     * 控制输入框清空（仅在允许时）
     */
    private void clearInputs() {
        if (shouldClearInputs) {
            nameEdit.setText("");
            passwordEdit.setText("");
        }
    }

    /**
     * 跳转到主页面
     */
    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 打开用户协议或隐私协议页
     */
    private void openAgreement(String title, String url) {
        Intent intent = new Intent(this, AppAgreementActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * 显示二维码登录对话框
     */
    private void showQrLogin() throws Exception {
        // QR login needs a network connection and a device id; the device id is loaded by
        // checkPolicyAgreed, which onClick always calls first.
        if (!NetworkUtils.isNetworkConnected(appContext)) {
            Message.obtain(messageHandler, 3, "当前无网络，请联网后重试").sendToTarget();
            return;
        }
        String deviceIdentity = AppConfig.getInstance().deviceId;
        if (TextUtils.isEmpty(deviceIdentity)) {
            Message.obtain(messageHandler, 3, "设备信息有误").sendToTarget();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_show_qrcode, null);
        builder.setView(dialogView);
        TextView cancelButton = dialogView.findViewById(R.id.btnCancle);
        TextView okButton = dialogView.findViewById(R.id.btnOk);
        ImageView qrCodeImage = dialogView.findViewById(R.id.ivQrCode);
        // show() both builds and displays the dialog; removing the decor background leaves only
        // the inflated layout visible.
        final AlertDialog dialog = builder.show();
        dialog.getWindow().getDecorView().setBackground(null);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                qrCancelled = true;
            }
        });
        // 生成二维码内容
        long timestamp = System.currentTimeMillis();
        // This six-digit value goes into the QR payload and is saved as rnd_pass only after the
        // polling confirms a login.
        final String randomPassword = UiUtils.randomDigits(6);
        JSONObject json = new JSONObject();
        json.put("device_info", deviceIdentity);
        json.put("time_stamp", timestamp);
        json.put("rnd_pass", randomPassword);
        // getBytes uses the platform default charset.
        byte[] jsonBytes = json.toString().getBytes();
        byte[] prefix = new byte[]{-123, -122, -125, -124};
        // The combined array holds the four prefix bytes followed by the JSON bytes, so its length
        // is 4 plus the JSON length.
        byte[] combined = new byte[prefix.length + jsonBytes.length];
        System.arraycopy(prefix, 0, combined, 0, prefix.length);
        System.arraycopy(jsonBytes, 0, combined, prefix.length, jsonBytes.length);
        // Every byte, including the prefix, is XORed with 136, and the compound assignment narrows
        // the result back to a byte. Applying the same XOR again gives back the original bytes.
        for (int i = 0; i < combined.length; i++) {
            combined[i] ^= 136;
        }
        // URL_SAFE uses '-' and '_' instead of '+' and '/'. Without NO_WRAP the output still
        // contains line breaks, and these are part of the QR content.
        String qrContent = new String(Base64.encode(combined, Base64.URL_SAFE));
        RpLogger.logInfo("showQrCode");
        // Encodes a 700-pixel square image with no margin, with the launcher icon as a logo inside
        // a white rectangular border.
        Bitmap qrBitmap = new QREncode.Builder(this)
                .setColor(getResources().getColor(R.color.black))
                .setQrBackground(Color.WHITE)
                .setMargin(0)
                .setParsedResultType(ParsedResultType.TEXT)
                .setContents(qrContent)
                .setSize(700)
                .setLogoBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setLogoBorder(5.0f)
                .setLogoBorderColor(Color.WHITE)
                .setLogoBorderType(QRLogoBorderType.RECTANGLE)
                .build()
                .encodeAsBitmap();
        qrCodeImage.setImageBitmap(qrBitmap);
        // Reset after the dialog appears, so a cancel from an earlier QR dialog cannot stop this
        // new poll.
        qrCancelled = false;
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel, not dismiss: the cancel listener stops the polling below.
                dialog.cancel();
            }
        });
        // OK only dismisses the dialog and never sets qrCancelled, so polling carries on in the
        // background until it succeeds or times out.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // 异步轮询二维码扫描结果
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each round sleeps before it checks, so the first check comes after 3 s and
                    // the last after 60 s. A cancel is noticed only at the next wake, up to 3 s
                    // later.
                    for (int i = 0; i < 20; i++) {
                        Thread.sleep(3000L);
                        if (qrCancelled) {
                            break;
                        }
                        // On success it saves rnd_pass and the is_subphone flag, sets the session
                        // state to 1, and posts 202 to save the token and close the screen.
                        if (UserSession.getInstance().loadSubPhoneLoginInfo()) {
                            AppConfig.getInstance().putString("rnd_pass", randomPassword);
                            AppConfig.getInstance().putInt("is_subphone", 1);
                            UserSession.getInstance().state = 1;
                            Message.obtain(messageHandler, 202).sendToTarget();
                            dialog.dismiss();
                            return;
                        }
                    }
                    Message.obtain(messageHandler, 3, "二维码已过期").sendToTarget();
                    dialog.dismiss();
                } catch (Exception e) {
                    RpLogger.logException(e);
                }
            }
        }).start();
    }

    /**
     * 请求手机验证码
     * @param phoneNum 手机号码
     */
    public boolean requestSmsCode(String phoneNum) {
        // This is a blocking call, so onClick runs it on a worker thread. It adds the +86 prefix
        // and returns true only when the response JSON has code 200. An empty response, a missing
        // code, a parse error, or a missing msg (because getString throws) all return false.
        try {
            String result = ServerApi.getInstance().getSmsCode("+86" + phoneNum);
            if (!TextUtils.isEmpty(result)) {
                JSONObject json = new JSONObject(result);
                if (json.has("code")) {
                    int code = json.getInt("code");
                    json.getString("msg");
                    return code == 200;
                }
            }
        } catch (Exception e) {
            RpLogger.logException(e);
        }
        return false;
    }

    /**
     * 登录页点击事件处理（按钮、输入框切换等）
     */
    @Override
    public void onClick(View view) {
        // The network check applies to every click, including the agreement links and the mode
        // switch.
        if (!NetworkUtils.isNetworkConnected(appContext)) {
            Message.obtain(messageHandler, 3, "当前无网络，请联网后重试").sendToTarget();
            return;
        }
        long currentTime = System.currentTimeMillis();
        // A click within 1000 ms of the last accepted click is refused, and refused clicks do not
        // move lastClickTime. For example, clicks at 0, 800 and 1500 ms: the one at 800 is
        // refused, and the one at 1500 is accepted because 1500 − 0 > 1000.
        if (!(currentTime - lastClickTime > 1000)) {
            Message.obtain(messageHandler, 3, "请勿频繁点击").sendToTarget();
            return;
        }
        lastClickTime = currentTime;
        String message = "";
        Map<String, Object> params = new HashMap();
        // All four fields are read whatever view was tapped; only the branches below use them.
        String name = nameEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        String phone = phoneEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        boolean remember = rememberCheck.isChecked();
        // is_remember is always put, because the login worker unboxes it without checking.
        params.put("is_remember", remember);
        switch (view.getId()) {
            case R.id.btnLogin:
                if (!checkPolicyAgreed()) {
                    return;
                }
                // The mode comes from the code layout's visibility: hidden means the username and
                // password route, visible means the phone and SMS route.
                if (codeLayout.getVisibility() != View.VISIBLE) {
                    if (TextUtils.isEmpty(name)) {
                        Message.obtain(messageHandler, 3, getString(R.string.toast_name_wrong)).sendToTarget();
                        return;
                    }
                    if (TextUtils.isEmpty(password)) {
                        Message.obtain(messageHandler, 3, getString(R.string.toast_psw_wrong)).sendToTarget();
                        return;
                    }
                    params.put("user_name", name);
                    params.put("pwd", password);
                } else {
                    if (TextUtils.isEmpty(phone)) {
                        Message.obtain(messageHandler, 3, "请输入正确手机号").sendToTarget();
                        return;
                    }
                    if (TextUtils.isEmpty(code)) {
                        Message.obtain(messageHandler, 3, "请输入验证码").sendToTarget();
                        return;
                    }
                    params.put("phone_num", phone);
                    params.put("sms_code", code);
                }
                // Only queues the request; the handler shows the dialog and runs the login off the
                // main thread.
                messageHandler.obtainMessage(200, params).sendToTarget();
                return;
            case R.id.tvRegister:
                if (!checkPolicyAgreed()) {
                    return;
                }
                if (!UiUtils.canTriggerNow()) {
                    return;
                }
                message = "未提供注册";
                Message.obtain(messageHandler, 3, message).sendToTarget();
                return;
            case R.id.ivWechat:
                if (!checkPolicyAgreed()) {
                    return;
                }
                // The result of this call is not handled here; this screen starts an
                // authorization-code login only from the broadcast receiver.
                LoginSdk.requestWechatLogin();
                return;
            case R.id.ivQQ:
                if (!checkPolicyAgreed()) {
                    return;
                }
                message = "暂不支持";
                Message.obtain(messageHandler, 3, message).sendToTarget();
                return;
            case R.id.tvQrLogin:
                // showQrLogin declares Exception because of the JSON calls, so any failure is
                // logged and the click ends.
                try {
                    if (!checkPolicyAgreed()) {
                        return;
                    }
                    showQrLogin();
                    return;
                } catch (Exception e) {
                    RpLogger.logException(e);
                    return;
                }
            case R.id.tvYongHu:
                openAgreement("用户协议", ServerApi.getUserAgreementUrl());
                return;
            case R.id.tvYinSi:
                openAgreement("隐私政策", ServerApi.getPrivacyPolicyUrl());
                return;
            case R.id.tvLoginControl:
                // The label names the mode a tap switches to. "密码登录" switches to the password
                // inputs and clears the phone box; any other text switches to the code inputs and
                // clears the name box. Each tap flips the label.
                final String loginMode = loginModeView.getText().toString();
                if (loginMode.equals("密码登录")) {
                    phoneEdit.setText("");
                    codeLayout.setVisibility(View.GONE);
                    passwordLayout.setVisibility(View.VISIBLE);
                    loginModeView.setText("验证码登录");
                } else {
                    nameEdit.setText("");
                    codeLayout.setVisibility(View.VISIBLE);
                    passwordLayout.setVisibility(View.GONE);
                    loginModeView.setText("密码登录");
                }
                return;
            case R.id.tvGetCode:
                // The number must be exactly 11 characters; a 10-digit entry is refused before any
                // request is sent.
                if (TextUtils.isEmpty(phone) || phone.length() != 11) {
                    Message.obtain(messageHandler, 3, "手机号不正确").sendToTarget();
                    return;
                }
                // Disabled at once and enabled again only when the countdown ends, whether the SMS
                // request succeeds or fails.
                getCodeView.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!requestSmsCode(phone)) {
                            Message.obtain(messageHandler, 3, "获取验证码错误").sendToTarget();
                        }
                    }
                }).start();
                // The first tick comes after 100 ms, then one every 1000 ms. Tick one shows (59)
                // because 60 − 1 = 59, and tick 60 restores the label and enables the button,
                // about 59.1 s after the tap.
                getCodeView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        codeCountdown++;
                        if (codeCountdown >= 60) {
                            codeCountdown = 0;
                            getCodeView.setText("获取验证码");
                            getCodeView.setTextColor(ContextCompat.getColor(appContext, R.color.light_blue_code));
                            getCodeView.setEnabled(true);
                        } else {
                            getCodeView.setText(String.format("获取验证码(%02d)", 60 - codeCountdown));
                            getCodeView.setTextColor(Color.GRAY);
                            getCodeView.postDelayed(this, 1000);
                        }
                    }
                }, 100);
                return;
        }
    }

    /**
     * 检查用户是否勾选隐私协议
     */
    private boolean checkPolicyAgreed() {
        // Each agreed call saves policy_agreed as 1, so the next onCreate checks the box in
        // advance.
        if (policyCheck.isChecked()) {
            if (!policyHandled) {
                // The first agreed action of this instance sets up analytics and loads the device
                // id that showQrLogin reads.
                AnalyticsInitializer.initialize(getApplication());
                AppConfig.getInstance().loadDeviceId();
                policyHandled = true;
            }
            AppConfig.getInstance().putInt("policy_agreed", 1);
            return true;
        }
        // An unchecked box only shows a toast; it does not clear a policy_agreed value saved
        // earlier.
        Message.obtain(messageHandler, 3, "请勾选同意协议后继续").sendToTarget();
        return false;
    }

    /**
     * 使用用户名密码登录
     */
    public String loginByUsername(String username, String password, boolean isRemember) {
        // Runs on the login worker thread. On success it saves the user name, and saves the
        // password only if remember was checked; otherwise an empty string replaces the stored
        // one. It queues 202 before returning its toast text.
        String message = "";
        boolean result = UserSession.getInstance().loginWithPassword(username, password);
        if (result) {
            AppConfig.getInstance().putString("user_name", username);
            password = isRemember ? password : "";
            AppConfig.getInstance().putString("pwd", password);
            Message.obtain(messageHandler, 202).sendToTarget();
            message = "登录成功";
        } else {
            message = "登录失败";
        }
        return message;
    }

    /**
     * 使用手机号与验证码登录
     */
    public String loginByPhone(String phone, String code, boolean isRemember) {
        String message = "";
        // The server gets the number with the +86 prefix, but the number is saved without it,
        // which is the form initViews puts back into the phone box.
        boolean result = UserSession.getInstance().loginBySmsCode("+86" + phone, code);
        if (result) {
            AppConfig.getInstance().putString("phone_num", phone);
            Message.obtain(messageHandler, 202).sendToTarget();
            message = "登录成功";
        } else {
            message = "登录失败";
        }
        return message;
    }

    /**
     * 使用授权码登录
     * @param code 授权码
     */
    public String loginByCode(String code) {
        String message = "";
        // Nothing is saved to AppConfig here; on success only the token is saved, through message
        // 202.
        boolean result = UserSession.getInstance().loginByWx(code);
        if (result) {
            Message.obtain(messageHandler, 202).sendToTarget();
            message = "登录成功";
        } else {
            message = "登录失败";
        }
        return message;
    }
}
