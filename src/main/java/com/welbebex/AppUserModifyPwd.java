package com.welbebex;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 修改密码界面
 */
public class AppUserModifyPwd extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_plain);
        ((TextView) findViewById(R.id.tvTitle)).setText("修改密码");
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
    }
}
