/*
 * User-center tab that shows the name, level, coins and avatar held in the shared UserSession, and
 * launches the login, settings, message, contact and QR-scan screens. Each refresh starts on a
 * plain thread that updates UserSession and then posts message 1; its handler redraws the views on
 * the main thread and stops the swipe spinner. A scan result is Base64-decoded, XOR-unmasked,
 * header-checked and parsed as JSON. A confirm dialog then hands the device id and password to
 * BindConfirmListener, whose BindTask later calls bindDevice from a worker thread.
 */
package com.welbebex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class UserCenterFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener
{
    
    /**
     * Request codes for startActivityForResult, which onActivityResult uses to tell the two
     * results apart; the camera permission request uses a separate code, 60.
     */
    private static int loginRequestCode = 30;
    private static int scanRequestCode = 31;
    private View rootView;
    /**
     * Set from the inflater in onCreateView and used to build the bind dialog.
     */
    private Context context;
    public LinearLayout loginLayout;
    public TextView userInfoText;
    public TextView levelText;
    public TextView coinText;
    public ImageView settingButton;
    public TextView myDeviceText;
    public RoundImageView headImage;
    public ImageView messageButton;
    public ImageView scanButton;
    public TextView contactUsText;
    VerticalSwipeRefreshLayout refreshLayout;
    Intent pendingIntent;
    /**
     * Bound to the creating thread's Looper. Message 1 redraws the user info and ends the swipe
     * refresh, so worker threads post here instead of touching views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                refreshUserInfo();
                refreshLayout.setRefreshing(false);
            }
        }
    };
    
    @Override
    public void onShow() {
        // Every time the page is shown, a full refresh runs, the same as a swipe.
        onRefresh();
    }
    
    public void startLogin() {
        pendingIntent = new Intent(MainActivity.activityContext, AppUserLoginActivity.class);
        startActivityForResult(pendingIntent, loginRequestCode);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = inflater.getContext();
        rootView = inflater.inflate(R.layout.activity_app_user_center, container, false);
        this.initViews();
        this.setClickListeners();
        // Copies the is_subphone config value into UserSession.state. refreshUserInfo hides the
        // scan button when it is 1, and onClick scans only when it is 0.
        UserSession.getInstance().state = AppConfig.getInstance().getInt("is_subphone");
        return rootView;
    }
    
    private void setClickListeners() {
        this.loginLayout.setOnClickListener(this);
        this.settingButton.setOnClickListener(this);
        this.myDeviceText.setOnClickListener(this);
        this.messageButton.setOnClickListener(this);
        this.scanButton.setOnClickListener(this);
        this.contactUsText.setOnClickListener(this);
    }
    
    private void initViews() {
        userInfoText = rootView.findViewById(R.id.tvUserInfo);
        levelText = rootView.findViewById(R.id.tvPhone);
        coinText = rootView.findViewById(R.id.tvCoin);
        loginLayout = rootView.findViewById(R.id.llLogin);
        settingButton = rootView.findViewById(R.id.ivSetting);
        myDeviceText = rootView.findViewById(R.id.tvMyDevice);
        headImage = rootView.findViewById(R.id.rivHeadImg);
        messageButton = rootView.findViewById(R.id.ivMessage);
        scanButton = rootView.findViewById(R.id.ivScan);
        contactUsText = rootView.findViewById(R.id.tvContactUs);
        refreshLayout = rootView.findViewById(R.id.id_swipe_ly);
        // This fragment is the refresh listener, so a swipe calls onRefresh.
        refreshLayout.setOnRefreshListener(this);
    }
    
    private void loadHeadImage(String headImgUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty URL falls back to the bundled default head image instead of a
                    // network fetch.
                    if (!TextUtils.isEmpty(headImgUrl)) {
                        // Reads from the network on this worker thread. A bad URL or a failed
                        // download is caught below and leaves the avatar unchanged, while data
                        // that is not an image makes decodeStream store null.
                        try (InputStream in = new URL(headImgUrl).openStream()) {
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            UserSession.getInstance().avatar = bitmap;
                        }
                    } else {
                        UserSession.getInstance().avatar = BitmapFactory.decodeResource(getResources(), R.drawable.header1);
                    }
                    // Called after avatar is assigned, so the posted runnable reads the new
                    // bitmap.
                    showHeadImage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        
    }
    
    private void showHeadImage() {
        // Views may only change on the UI thread, and this method is called from the loader
        // thread.
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap avatar = UserSession.getInstance().avatar;
                Bitmap bitmap = null;
                if (null != avatar) {
                    bitmap = avatar;
                } else {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.header1);
                }
                headImage.setImageBitmap(bitmap);
            }
        });
    }
    
    private void refreshUserInfo() {
        // With no network the views keep their old text and the avatar is not loaded.
        if (!NetworkUtils.isNetworkConnected(MainActivity.activityContext)) {
            Toast.makeText(MainActivity.activityContext, "当前无网络，请联网后重试", Toast.LENGTH_LONG).show();
            return;
        }
        UserSession userinfo = UserSession.getInstance();
        if (userinfo.isLoggedIn()) {
            userInfoText.setText(userinfo.nickname);
            levelText.setVisibility(View.VISIBLE);
            // For vip 3 and coin 120 the labels read LV.3 and a coin label ending in 120.
            levelText.setText(String.format("LV.%d", userinfo.vip));
            coinText.setText(String.format("金币:%d", userinfo.coin));
            // Scanning is offered to logged-in users unless the state flag is 1.
            scanButton.setVisibility(userinfo.state != 1 ? View.VISIBLE : View.GONE);
        } else {
            userInfoText.setText(R.string.log_in);
            levelText.setText("LV.0");
            coinText.setText("金币:0");
            scanButton.setVisibility(View.GONE);
        }
        // The avatar is downloaded once and cached in UserSession, and later refreshes reuse it.
        if (null == userinfo.avatar) {
            loadHeadImage(userinfo.headImgUrl);
        } else {
            showHeadImage();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 60: {
                // Code 60 is the camera request from the scan button; only a granted first result
                // opens the scanner.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(getContext(), AppQrCodeActivity.class);
                    startActivityForResult(intent, scanRequestCode);
                } else {
                    // shouldShowRequestPermissionRationale is false after the user chose not to be
                    // asked again, so that case points to the app settings.
                    if (!(ActivityCompat.shouldShowRequestPermissionRationale((Activity) MainActivity.activityContext, Manifest.permission.CAMERA))) {
                        MainActivity.getInstance().sendMessage(3, "相机权限已被禁止，请在应用管理中打开权限");
                    } else {
                        MainActivity.getInstance().sendMessage(3, "没有相机权限");
                    }
                }
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The login check runs on the main thread here. When the user is logged out, the redraw is
        // posted at once with no network work.
        if (UserSession.getInstance().isLoggedIn()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    UserSession.getInstance().refreshUserInfo();
                    UserSession.getInstance().loadWxUserInfo();
                    handler.sendEmptyMessage(1);
                }
            }).start();
        } else {
            handler.sendEmptyMessage(1);
        }
    }
    
    /**
     * Same work as onResume, but the login check runs inside the worker thread, and message 1 is sent on
     * both paths.
     */
    @Override
    public void onRefresh() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (UserSession.getInstance().isLoggedIn()) {
                    UserSession.getInstance().refreshUserInfo();
                    UserSession.getInstance().loadWxUserInfo();
                }
                handler.sendEmptyMessage(1);
            }
        }).start();
    }
    
    @Override
    public void onClick(View view) {
        // Cases that set intent reach the single startActivity at the end. The scan, login and
        // my-device cases start their own work or return early.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.ivScan: {
                // Silently ignored for logged-out users or when the state flag is not 0.
                if (UserSession.getInstance().isLoggedIn() && UserSession.getInstance().state == 0) {
                    int cameraPermission = ContextCompat.checkSelfPermission(MainActivity.activityContext,
                            Manifest.permission.CAMERA);
                    if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 60);
                    } else {
                        startActivityForResult(new Intent(getContext(), AppQrCodeActivity.class), scanRequestCode);
                    }
                }
                break;
            }
            case R.id.ivMessage: {
                intent = new Intent(MainActivity.activityContext, AppMessageActivity.class);
                break;
            }
            case R.id.llLogin: {
                // Disabled for one second so a double tap cannot open two login or settings
                // screens.
                loginLayout.setEnabled(false);
                if (UserSession.getInstance().isLoggedIn()) {
                    intent = new Intent(MainActivity.activityContext, AppUserSettingActivity.class);
                    startActivity(intent);
                } else {
                    startLogin();
                }
                loginLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loginLayout.setEnabled(true);
                    }
                }, 1000);
                return;
            }
            case R.id.ivSetting: {
                pendingIntent = new Intent(MainActivity.activityContext, AppSettingActivity.class);
                intent = pendingIntent;
                break;
            }
            case R.id.tvContactUs: {
                intent = new Intent(MainActivity.activityContext, AppContactUsActivity.class);
                break;
            }
            case R.id.tvMyDevice: {
                // Passes the my-device tap to MainActivity as message 102 with argument 0; the
                // add-device panel in DeviceDetailFragment sends argument 1.
                MainActivity.getInstance().sendMessage(102, 0);
                return;
            }
        }
        if (null != intent) {
            startActivity(intent);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are dropped.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // A finished login only needs a redraw from the current UserSession.
        if (requestCode == loginRequestCode) {
            handler.sendEmptyMessage(1);
        } else if (requestCode == scanRequestCode) {
            String deviceInfo = data.getStringExtra("device_info");
            RpLogger.logInfo("onScannerCompletion device_info:" + deviceInfo);
            byte[] decode;
            try {
                decode = Base64.decode(deviceInfo, Base64.URL_SAFE);
            } catch (Exception e) {
                // Not URL-safe Base64, or no text at all: answered as a code with a wrong header.
                RpLogger.logException(e);
                MainActivity.getInstance().sendMessage(3, "二维码结果有误");
                return;
            }
            RpLogger.logInfo("onScannerCompletion data:" + UiUtils.bytesToHex(decode));
            // Needs four header bytes plus at least one payload byte; shorter data is dropped
            // without a message.
            if (null == decode || decode.length <= 4)
                return;
            // XORs each byte with 0x88, which undoes a mask applied with the same value, because
            // XOR with one value twice restores the byte.
            for (int i = 0; i < decode.length; i++) {
                decode[i] ^= 0x88;
            }
            // The first four unmasked bytes must equal this fixed header; anything else is
            // reported as a bad code.
            if (decode[0] != (byte) 0x85 || decode[1] != (byte) 0x86 || decode[2] != (byte) 0x83 || decode[3] != (byte) 0x84) {
                MainActivity.getInstance().sendMessage(3, "二维码结果有误");
                return;
            }
            // The payload is everything after the header: 20 decoded bytes leave 16 bytes of JSON
            // text.
            byte[] buffer = new byte[decode.length - 4];
            System.arraycopy(decode, 4, buffer, 0, decode.length - 4);
            RpLogger.logInfo("onScannerCompletion buffer length:" + buffer.length);
            try {
                // new String uses the platform default charset, which is UTF-8 on Android. JSON
                // without device_info is ignored, and a missing time_stamp or rnd_pass throws and
                // is only logged.
                JSONObject json = new JSONObject(new String(buffer));
                if (json.has("device_info")) {
                    String deviceId = json.getString("device_info");
                    long ts = json.getLong("time_stamp");
                    String rndPass = json.getString("rnd_pass");
                    RpLogger.logInfo("onScannerCompletion device_id:" + deviceId);
                    RpLogger.logInfo("onScannerCompletion ts:" + ts);
                    // The password is masked in the log while the id and timestamp are written in
                    // full; the timestamp is only logged, never checked.
                    RpLogger.logInfo("onScannerCompletion rnd_pass:***");
                    showBindDialog(deviceId, rndPass);
                }
            } catch (Exception e) {
                RpLogger.logException(e);
            }
        }
    }
    
    private void showBindDialog(final String deviceId, final String rndPass) {
        // If either value is empty there is nothing to confirm, so no dialog appears.
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(rndPass))
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_qrcode_confirm, null);
        builder.setView(dialogView);
        final TextView cancelButton = dialogView.findViewById(R.id.btnCancle);
        final TextView okButton = dialogView.findViewById(R.id.btnOk);
        // show both builds and displays the dialog, so the listeners below are attached to a
        // dialog that is already visible.
        AlertDialog dialog = builder.show();
        // Clears the window's default background so only the inflated layout is drawn.
        dialog.getWindow().getDecorView().setBackground(null);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The confirm listener holds this fragment so its worker thread can call bindDevice after
        // the dialog is gone.
        okButton.setOnClickListener(new BindConfirmListener(this, deviceId, rndPass, dialog));
    }
    
    /**
     * Blocking call, made from BindTask's worker thread. Returns true only for code 200. A server
     * error text, or a fixed text for an empty response, is toasted through MainActivity. A missing
     * "code" or a parse exception returns false with no message.
     */
    final boolean bindDevice(String deviceId, String rndPass) {
        try {
            // A network call made on the caller's thread, which must not be the main thread.
            String response = ServerApi.getInstance().addPhoneToRoom(deviceId, rndPass, 1);
            String message;
            if (!TextUtils.isEmpty(response)) {
                JSONObject json = new JSONObject(response);
                if (!json.has("code"))
                    return false;
                // getInt also accepts a numeric string such as 200 and throws on other text, which
                // the catch turns into false.
                int codeInt = json.getInt("code");
                if (codeInt == 200) {
                    return true;
                } else {
                    // A reply other than 200 must carry msg; without it getString throws and
                    // nothing is toasted.
                    message = json.getString("msg");
                }
            } else {
                message = "连接添加失败，请检查参数";
            }
            MainActivity.getInstance().sendMessage(3, message);
        } catch (Exception e) {
            RpLogger.logException(e);
        }
        return false;
    }
    
}
