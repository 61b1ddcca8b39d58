package com.welbebex;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 播放设置：帧率、码率、编码模式、视频类型，DeviceControlActivity.startDecode 连接时使用
 */
public class AppPlaySettingActivity extends AppCompatActivity {
    private EditText frameRateEdit, bitrateEdit, encodeModeEdit, encodeTypeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_play_setting);
        ((TextView) findViewById(R.id.tvTitle)).setText("播放设置");
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
        frameRateEdit = findViewById(R.id.etFrameRate);
        bitrateEdit = findViewById(R.id.etBitrate);
        encodeModeEdit = findViewById(R.id.etEncodeMode);
        encodeTypeEdit = findViewById(R.id.etEncodeType);
        AppConfig config = AppConfig.getInstance();
        frameRateEdit.setText(String.valueOf(config.frameRate));
        bitrateEdit.setText(String.valueOf(config.bitrate));
        encodeModeEdit.setText(String.valueOf(config.encodeMode));
        encodeTypeEdit.setText(String.valueOf(config.encodeType));
        findViewById(R.id.btnSave).setOnClickListener(v -> save());
    }

    private void save() {
        int frameRate, bitrate, encodeMode, encodeType;
        try {
            frameRate = Integer.parseInt(frameRateEdit.getText().toString());
            bitrate = Integer.parseInt(bitrateEdit.getText().toString());
            encodeMode = Integer.parseInt(encodeModeEdit.getText().toString());
            encodeType = Integer.parseInt(encodeTypeEdit.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "请输入数字", Toast.LENGTH_SHORT).show();
            return;
        }
        AppConfig config = AppConfig.getInstance();
        config.frameRate = frameRate;
        config.bitrate = bitrate;
        config.encodeMode = encodeMode;
        config.encodeType = encodeType;
        config.save();
        Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
        finish();
    }
}
