package com.welbebex;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.UUID;

/**
 * App settings, kept as JSON in the file AppUtils.saveConfig writes. Usable before any Context
 * (RpLogger reads "show_log" on every log line): until load gives a context, values live only in
 * memory. Missing keys read as "", 0 or false. Nothing here logs while the instance is created.
 */
public class AppConfig {
    private static AppConfig instance = null;
    private final static byte[] lock = new byte[0];
    private JSONObject values = new JSONObject();
    private Context context;
    public String deviceId = "";
    public int encodeMode = 0;
    // 0 = H.264
    public int encodeType = 0;
    public int frameRate = 30;
    // bits per second
    public int bitrate = 2000000;

    public static AppConfig getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the saved file back (the same path saveConfig writes); without one, every value starts
     * empty. Values put before this call are dropped.
     */
    public synchronized void load(Context ctx) {
        context = ctx.getApplicationContext();
        values = new JSONObject();
        File file = new File(context.getFilesDir().getAbsolutePath() + "/appConfig.json");
        if (file.exists()) {
            try {
                FileInputStream in = new FileInputStream(file);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                in.close();
                values = new JSONObject(out.toString());
            } catch (Exception e) {
                RpLogger.logException(e);
            }
        }
        deviceId = values.optString("device_id", "");
        encodeMode = values.optInt("encodemode", 0);
        encodeType = values.optInt("videotype", 0);
        frameRate = values.optInt("frame_rate", 30);
        bitrate = values.optInt("bitrate", 2000000);
    }

    /**
     * Gives this install a random id on first use and keeps it in the config.
     */
    public synchronized void loadDeviceId() {
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            save();
        }
    }

    public synchronized String getString(String key) {
        return values.optString(key, "");
    }

    public synchronized int getInt(String key) {
        return values.optInt(key, 0);
    }

    public synchronized boolean getBoolean(String key) {
        return values.optBoolean(key, false);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    private synchronized void put(String key, Object value) {
        try {
            values.put(key, value);
        } catch (Exception e) {
            RpLogger.logException(e);
        }
        save();
    }

    public synchronized void save() {
        if (context == null)
            return;
        try {
            values.put("device_id", deviceId);
            values.put("encodemode", encodeMode);
            values.put("videotype", encodeType);
            values.put("frame_rate", frameRate);
            values.put("bitrate", bitrate);
        } catch (Exception e) {
            RpLogger.logException(e);
        }
        AppUtils.saveConfig(context, values.toString());
    }
}
