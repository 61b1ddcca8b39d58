/*
 * Shows the settings screen, displays the current cache size, and turns taps on its rows into
 * screen changes, an update check or a cache clear. onCreate inflates the layout first, then
 * initViews looks up the widgets and fills their text, then bindClickListeners makes this activity
 * the one click listener for all of them. The steps must run in that order because each one uses
 * views the step before it found. onClick picks the action from the tapped view's id.
 */
package com.welbebex;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.by.tolink.update.checker.UpdateChecker;

public class AppSettingActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView backIcon;
    private TextView titleView, cacheSizeView;
    private LinearLayout userManagerLayout, playSetLayout, controlSetLayout, updateLayout, cleanLayout,aboutLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initViews, otherwise findViewById returns null and
        // bindClickListeners would throw on the null views.
        setContentView(R.layout.activity_app_setting);
        initViews();
        bindClickListeners();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        backIcon = findViewById(R.id.ivBack);
        titleView = findViewById(R.id.tvTitle);
        aboutLayout = findViewById(R.id.llAbout);
        userManagerLayout = findViewById(R.id.llUserManager);
        playSetLayout = findViewById(R.id.llPlaySet);
        controlSetLayout = findViewById(R.id.llControlSet);
        updateLayout = findViewById(R.id.llUpdate);
        cleanLayout = findViewById(R.id.llClean);
        cacheSizeView = findViewById(R.id.tvCacheSize);
        // Any exception from setting either text, including one from the cache size lookup, is
        // caught and ignored, so the screen still opens with the layout's default text.
        try {
            titleView.setText("设置");
            cacheSizeView.setText(CacheUtil.getCacheSize(MainActivity.activityContext));
        } catch (Exception e) {
        }
    }

    /**
     * 绑定点击事件监听器
     */
    private void bindClickListeners() {
        backIcon.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        userManagerLayout.setOnClickListener(this);
        playSetLayout.setOnClickListener(this);
        controlSetLayout.setOnClickListener(this);
        updateLayout.setOnClickListener(this);
        cleanLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The intent stays null in every case that returns early; only cases ending in break reach
        // startActivity at the bottom, and each of those sets it first.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.ivBack:
                finish();
                return;
            case R.id.llUserManager:
                // User management opens only when the session reports a login; otherwise a short
                // toast appears and nothing starts.
                if (!UserSession.getInstance().isLoggedIn()) {
                    Toast.makeText(this, "您还未登录", Toast.LENGTH_SHORT).show();
                    return;
                }
                intent = new Intent(MainActivity.activityContext, AppUserSettingActivity.class);
                break;
            case R.id.llAbout:
                intent = new Intent(MainActivity.activityContext, AboutActivity.class);
                break;
            case R.id.llPlaySet:
                intent = new Intent(MainActivity.activityContext, AppPlaySettingActivity.class);
                // This screen starts with a scene transition bundle and then returns, so it skips
                // the plain startActivity call at the end.
                startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
                return;
            case R.id.llControlSet:
                intent = new Intent(MainActivity.activityContext, AppControlSettingActivity.class);
                break;
            case R.id.llUpdate:
                new UpdateChecker(this).checkUpdate(new StatusCallback() {
                    @Override
                    public void onStatus(int status) {
                        // Only status 0 gives feedback; runOnUiThread moves the toast onto the
                        // main thread whichever thread delivers the status. Any other status shows
                        // nothing here.
                        if (status == 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(AppSettingActivity.this,
                                            "当前已经是最新版本",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
                return;
            case R.id.llClean:
                // 显示清理提示
                cacheSizeView.setText("正在清理...");
                // The Handler binds to the main thread that runs onClick, so the runnable runs
                // there about 2000 ms later. The progress text stays visible for those two
                // seconds, and the clear happens only after that.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CacheUtil.clearCache(MainActivity.activityContext);
                        cacheSizeView.setText("清理完成");
                    }
                }, 2000);
                return;
            // Ids not listed return without starting anything, so a null intent never reaches
            // startActivity.
            default:
                return;
        }
        startActivity(intent);
    }
}
