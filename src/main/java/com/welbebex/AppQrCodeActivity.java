package com.welbebex;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫码界面：相机预览帧（NV21）交给 zxing 解码，扫到第一个二维码即以 RESULT_OK 返回，
 * 二维码文本放在 "device_info" 里。返回键或左上角返回时结果为 RESULT_CANCELED。
 */
public class AppQrCodeActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * 预览界面存在期间打开，界面销毁时释放
     */
    Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_qrcode);
        ((TextView) findViewById(R.id.tvTitle)).setText("扫一扫");
        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
        SurfaceView preview = findViewById(R.id.svPreview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            RpLogger.logException(e);
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        // NV21 的前 width*height 字节就是亮度平面
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            RpLogger.logInfo("AppQrCodeActivity decoded length:" + text.length());
            setResult(RESULT_OK, new Intent().putExtra("device_info", text));
            finish();
        } catch (ReaderException e) {
            // 这一帧里没有可识别的二维码，等下一帧
        }
    }
}
