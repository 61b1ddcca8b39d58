package com.by.tolink.update.checker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.by.tolink.update.model.AppVersionInfo;
import com.welbebex.RpLogger;
import com.welbebex.ServerApi;
import com.welbebex.StatusCallback;

/**
 * 检查更新：状态 0 已是最新版本，1 有新版本（弹出更新对话框），-1 获取版本信息失败。
 * 回调在工作线程上执行。
 */
public class UpdateChecker {
    private final Activity activity;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    public void checkUpdate(final StatusCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final AppVersionInfo versionInfo = ServerApi.getInstance().getAppVersion();
                if (versionInfo == null) {
                    callback.onStatus(-1);
                    return;
                }
                int installed = getInstalledVersionCode();
                RpLogger.logInfo(String.format("checkUpdate server:%d, installed:%d", versionInfo.versionCode, installed));
                if (versionInfo.versionCode <= installed) {
                    callback.onStatus(0);
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showUpdateDialog(versionInfo);
                    }
                });
                callback.onStatus(1);
            }
        }).start();
    }

    private int getInstalledVersionCode() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            RpLogger.logException(e);
        }
        return 0;
    }

    private void showUpdateDialog(final AppVersionInfo versionInfo) {
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + versionInfo.version)
                .setMessage(versionInfo.info)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse(ServerApi.getDownloadUrl() + versionInfo.apkName);
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                })
                .setNegativeButton("以后再说", null)
                .show();
    }
}
