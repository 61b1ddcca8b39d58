package com.welbebex;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 联系我们界面
 */
public class AppContactUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_plain);
        ((TextView) findViewById(R.id.tvTitle)).setText("联系我们");
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
    }
}
