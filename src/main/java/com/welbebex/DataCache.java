package com.welbebex;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's bound devices, as the server last listed them. refreshDevices replaces the
 * whole list, so the UI thread can read devices while a worker refreshes it.
 */
public class DataCache {
    private static DataCache instance;
    public List<TaskInfo> devices = new ArrayList<>();

    public static synchronized DataCache getInstance() {
        if (instance == null)
            instance = new DataCache();
        return instance;
    }

    public List<TaskInfo> getDevices() {
        return devices;
    }

    /**
     * Blocking; returns true when the server's list was read. The first room also becomes the
     * account's room (AccountInfo) when it has none yet, so screenshots can be asked for.
     */
    public boolean refreshDevices() {
        try {
            String resp = ServerApi.getInstance().getHaveInfoList();
            if (TextUtils.isEmpty(resp))
                return false;
            JSONObject jRes = new JSONObject(resp);
            if (jRes.getInt("code") != 200)
                return false;
            JSONArray jList = jRes.getJSONArray("data");
            List<TaskInfo> list = new ArrayList<>();
            for (int i = 0; i < jList.length(); i++) {
                JSONObject jRoom = jList.getJSONObject(i);
                TaskInfo info = new TaskInfo();
                info.updateLinks(jRoom.getString("rtcroom_id"), jRoom.getString("room_addr"), jRoom.getString("param_addr"),
                        jRoom.getString("param_id"), jRoom.getString("param_token"));
                info.roomToken = jRoom.getString("room_token");
                info.online = jRoom.getInt("online");
                info.useState = jRoom.getInt("use_state");
                info.expireTime = jRoom.getString("expire_time");
                info.intro = jRoom.getString("intro");
                info.specs = String.format("%s|%s|%s", jRoom.getString("model"), jRoom.getString("memory"), jRoom.getString("android_ver"));
                info.price = jRoom.getString("price");
                list.add(info);
            }
            devices = list;
            if (!list.isEmpty() && !AccountInfo.getInstance().hasCredentials()) {
                TaskInfo first = list.get(0);
                AccountInfo.getInstance().setRoomInfo(first.roomId, first.roomAddr, first.paramAddr, first.paramId, first.paramToken);
            }
            return true;
        } catch (Exception ex) {
            RpLogger.logException(ex);
        }
        return false;
    }

    /**
     * Asks the server for the room of deviceId. rndPass is checked later, by the bind itself.
     * Returns null on an exception.
     */
    public AuthResult authorize(String deviceId, String rndPass) {
        try {
            JSONObject jRes = new JSONObject(ServerApi.getInstance().getRoomInfoByDeviceId(deviceId));
            AuthResult result = new AuthResult();
            result.code = jRes.getInt("code");
            result.success = result.code == 200;
            result.message = jRes.optString("msg");
            if (result.success)
                result.deviceId = jRes.getJSONObject("data").getString("rtcroom_id");
            return result;
        } catch (Exception ex) {
            RpLogger.logException(ex);
        }
        return null;
    }
}
