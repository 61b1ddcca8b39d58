/*
 * Plain value holder that Gson serializes field by field; nothing here checks the action or the
 * coordinate range.
 */
package com.welbebex;

/**
 * A key or touch sent to the remote device. Gson turns the fields into the JSON that
 * RtcDecode.key_control receives. Key actions: 998 refresh, 4097 back, 4098 home, 4099 recents;
 * touches carry the MotionEvent action with x and y as fractions of the view.
 */
public class KeyTouchEvent {
    /**
     * DeviceControlTest matches action, x and y as adjacent JSON text, so keep these fields first
     * and in this order.
     */
    int action;
    float x;
    float y;
    long eventTime;
    long downTime;
    int pointerCount;

    /**
     * Leaves eventTime, downTime and pointerCount at 0.
     */
    public KeyTouchEvent(int action, float x, float y) {
        this.action = action;
        this.x = x;
        this.y = y;
    }

    public KeyTouchEvent(int action, float x, float y, long eventTime, long downTime, int pointerCount) {
        this(action, x, y);
        this.eventTime = eventTime;
        this.downTime = downTime;
        this.pointerCount = pointerCount;
    }
}
