package com.welbebex;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 消息界面
 */
public class AppMessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_plain);
        ((TextView) findViewById(R.id.tvTitle)).setText("我的消息");
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
    }
}
