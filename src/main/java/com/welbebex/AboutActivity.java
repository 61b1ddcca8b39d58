package com.welbebex;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 关于界面：应用名称和版本号
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.tvTitle)).setText("关于");
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
        PackageManager pm = getPackageManager();
        ((TextView) findViewById(R.id.tvAppName)).setText(getApplicationInfo().loadLabel(pm));
        try {
            String version = pm.getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.tvVersion)).setText("版本 " + version);
        } catch (PackageManager.NameNotFoundException e) {
            RpLogger.logException(e);
        }
    }
}
