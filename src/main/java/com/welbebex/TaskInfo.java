package com.welbebex;

import android.graphics.Bitmap;

/**
 * One remote device (room) as the device list and the control screen use it. The bitmap is
 * transient, so Gson carries only the text fields to DeviceControlActivity.
 */
public class TaskInfo {
    String detail = "";     // room id
    String message = "";
    String region = "";     // param_addr
    String address = "";    // room_addr (wsserver)
    String token = "";      // param_id
    String imageUrl = "";   // param_token
    String query = "";      // room token
    String subtitle = "";   // model|memory|android
    String hint = "";       // intro
    String height = "";     // price
    String keyword = "";    // expiry, yyyy-MM-dd HH:mm:ss
    int version = 0;        // 1 = online
    int name = 0;           // use state, != 0 = code changed
    transient Bitmap bitmap;

    public void updateLinks(String detail, String address, String region, String token, String imageUrl) {
        this.detail = detail;
        this.address = address;
        this.region = region;
        this.token = token;
        this.imageUrl = imageUrl;
    }

    /**
     * Room of a sub-phone signed in by QR. The room's param_token also fills message, so
     * AccountInfo.hasCredentials holds once the room is known.
     */
    public void setRoomInfo(String rtcroomId, String roomAddr, String paramAddr, String paramId, String paramToken) {
        updateLinks(rtcroomId, roomAddr, paramAddr, paramId, paramToken);
        this.message = paramToken;
    }

    public String getDetail() {
        return detail;
    }

    public String getMessage() {
        return message;
    }

    public String getRegion() {
        return region;
    }

    public String getAddress() {
        return address;
    }

    public String getToken() {
        return token;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getHint() {
        return hint;
    }

    public String getHeight() {
        return height;
    }

    public String getKeyword() {
        return keyword;
    }

    public int getVersion() {
        return version;
    }

    public int getName() {
        return name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
