package com.welbebex;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 控制设置界面
 */
public class AppControlSettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_plain);
        ((TextView) findViewById(R.id.tvTitle)).setText("控制设置");
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
    }
}
