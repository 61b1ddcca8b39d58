// Stand-in for RtcDecode, the JNI wrapper of the native stream decoder, which can't be had here.
// init_dec reports the connection and one frame through DeviceControlActivity's static callbacks,
// key_control logs the key/touch event it gets, stop_dec ends the session.
package com.welbebex;

import android.util.Base64;
import android.view.Surface;

import org.json.JSONObject;

public class RtcDecode {
    private volatile boolean running = false;

    public void init_dec(String json, Surface surface, int frameRate, int bitrate) {
        try {
            String roomId = new JSONObject(json).getString("roomid");
            running = true;
            RpLogger.logInfo(String.format("RtcDecode init_dec roomid:%s, 帧率:%d, 码率:%d", roomId, frameRate, bitrate));
            DeviceControlActivity.DecodeMsg("{\"type\":1001,\"msg\":\"connected\"}");
            // 一帧只含起始码的空视频数据
            DeviceControlActivity.videoDataCallback(new byte[]{0, 0, 0, 1});
        } catch (Exception e) {
            RpLogger.logException(e);
        }
    }

    public void key_control(String base64Json) {
        try {
            JSONObject event = new JSONObject(new String(Base64.decode(base64Json, Base64.DEFAULT)));
            RpLogger.logInfo(String.format("RtcDecode key_control running:%b event:%s", running, event));
        } catch (Exception e) {
            RpLogger.logException(e);
        }
    }

    public void stop_dec(String reason) {
        running = false;
        RpLogger.logInfo("RtcDecode stop_dec " + reason);
    }
}
