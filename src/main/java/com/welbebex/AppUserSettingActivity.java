/*
 * Shows the settings screen for the signed-in user. onCreate inflates the layout, bindViews fills
 * in the title, nickname and optional avatar from the UserSession singleton, and bindListeners
 * sends four clickable views to the single onClick switch. Changing the password opens another
 * activity. Logging out and deleting the account each ask for confirmation through MessageDialog;
 * on a result of 1 they clear the session and close this screen, and deletion also calls ServerApi
 * on a background thread.
 */
package com.welbebex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 用户设置界面
 */

public class AppUserSettingActivity extends AppCompatActivity implements View.OnClickListener {

    //修改密码
    private LinearLayout modifyPwdLayout;
    //退出登录
    private LinearLayout logoutLayout;
    //注销账号
    private LinearLayout cancelUserLayout;
    private ImageView backButton;
    private TextView titleText;
    private RoundImageView headImage;
    private TextView userNameText;

    /**
     * Every clickable view is routed to this activity's own onClick, so a new clickable view needs
     * both a line here and a case in the switch.
     */
    private void bindListeners() {
        backButton.setOnClickListener(this);
        modifyPwdLayout.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);
        cancelUserLayout.setOnClickListener(this);
    }

    private void bindViews() {
        backButton = findViewById(R.id.ivBack);
        titleText = findViewById(R.id.tvTitle);
        modifyPwdLayout = findViewById(R.id.llModifyPwd);
        userNameText = findViewById(R.id.tvUserName);
        headImage = findViewById(R.id.rivHeadImg);
        logoutLayout = findViewById(R.id.llLogout);
        cancelUserLayout = findViewById(R.id.llCancleUser);

        titleText.setText("用户设置");
        UserSession session = UserSession.getInstance();
        userNameText.setText(session.nickname);
        // When the session has no bitmap, the avatar stays whatever the layout shows, and null is
        // never passed to the image view.
        if (session.avatar != null)
            headImage.setImageBitmap(session.avatar);
    }

    @Override
    public void onClick(View view) {
        MessageDialog.MessageCallback callback;
        MessageDialog messageDialog;
        String sMsg;
        switch (view.getId()) {
            case R.id.llModifyPwd:
                // The intent is built from MainActivity's static activityContext, not from this
                // activity.
                startActivity(new Intent(MainActivity.activityContext, AppUserModifyPwd.class));
                break;
            case R.id.llLogout:
                // Without an active session the tap does nothing and no dialog appears.
                if (!UserSession.getInstance().isLoggedIn()) {
                    return;
                }
                messageDialog = new MessageDialog();
                sMsg = "确定退出登录？";
                callback = new MessageDialog.MessageCallback() {
                    @Override
                    public void onResult(int result) {
                        // Only result 1 counts as confirmation; any other value leaves the session
                        // and the screen as they are.
                        if (result == 1) {
                            UserSession.getInstance().logout();
                            finish();
                        }
                    }
                };
                messageDialog.showMessageDialog(sMsg, callback, AppUserSettingActivity.this);
                break;
            case R.id.llCancleUser:
                if (!UserSession.getInstance().isLoggedIn()) {
                    return;
                }
                messageDialog = new MessageDialog();
                sMsg = "确定要注销账号？（注销后将删除账号信息无法登录）";
                callback = new MessageDialog.MessageCallback() {
                    @Override
                    public void onResult(int result) {
                        if (result == 1) {
                            // The local session is cleared first. The ServerApi call then runs on
                            // its own thread so it cannot block the UI thread, and finish() does
                            // not wait for it.
                            UserSession.getInstance().logout();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ServerApi.getInstance().setUserInvalid();
                                }
                            }).start();
                            finish();
                        }
                    }
                };
                messageDialog.showMessageDialog(sMsg, callback, AppUserSettingActivity.this);
                break;
            // The back icon closes the screen at once, with no confirmation.
            case R.id.ivBack:
                finish();
                break;
            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_user_setting);
        // Views are bound before listeners because bindListeners dereferences the fields that
        // bindViews assigns; swapping the two calls would throw a NullPointerException.
        bindViews();
        bindListeners();
    }


}
