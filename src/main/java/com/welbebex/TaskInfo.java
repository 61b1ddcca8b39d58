/*
 * Data record that Gson fills from JSON and that travels between screens as a JSON string extra;
 * the empty-string and 0 defaults apply whenever a key is absent from the JSON.
 */
package com.welbebex;

import android.graphics.Bitmap;

/**
 * One remote device (room) as the device list and the control screen use it. The bitmap is
 * transient, so Gson carries only the text fields to DeviceControlActivity.
 */
public class TaskInfo {
    String roomId = "";
    String paramAddr = "";
    String roomAddr = "";   // wsserver
    String paramId = "";
    String paramToken = "";
    String roomToken = "";
    String specs = "";      // model|memory|android
    String intro = "";
    String price = "";
    String expireTime = ""; // yyyy-MM-dd HH:mm:ss
    /**
     * The device list checks these before opening a device: DeviceListTest expects offline devices
     * and devices with a changed code to be refused with a toast.
     */
    int online = 0;         // 1 = online
    int useState = 0;       // != 0 = code changed
    /**
     * Marked transient, so Gson neither writes nor reads it, and a device rebuilt from the intent
     * extra has no screenshot.
     */
    transient Bitmap bitmap;

    /**
     * Sets the five connection fields together; roomToken is set separately.
     */
    public void updateLinks(String roomId, String roomAddr, String paramAddr, String paramId, String paramToken) {
        this.roomId = roomId;
        this.roomAddr = roomAddr;
        this.paramAddr = paramAddr;
        this.paramId = paramId;
        this.paramToken = paramToken;
    }

    /**
     * Room of a sub-phone signed in by QR. Its param token makes AccountInfo.hasCredentials hold.
     */
    public void setRoomInfo(String rtcroomId, String roomAddr, String paramAddr, String paramId, String paramToken) {
        // Delegates unchanged to updateLinks.
        updateLinks(rtcroomId, roomAddr, paramAddr, paramId, paramToken);
    }

    public String getRoomId() {
        return roomId;
    }

    public String getParamAddr() {
        return paramAddr;
    }

    public String getRoomAddr() {
        return roomAddr;
    }

    public String getParamId() {
        return paramId;
    }

    public String getParamToken() {
        return paramToken;
    }

    public String getRoomToken() {
        return roomToken;
    }

    /**
     * Only roomToken has its own setter; the other text fields change through updateLinks or JSON.
     */
    public void setRoomToken(String roomToken) {
        this.roomToken = roomToken;
    }

    public String getSpecs() {
        return specs;
    }

    public String getIntro() {
        return intro;
    }

    public String getPrice() {
        return price;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public int getOnline() {
        return online;
    }

    public int getUseState() {
        return useState;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
