/*
 * One-method listener that MyTextureView calls for each touch it consumes.
 */
package com.welbebex;

import android.view.MotionEvent;

/**
 * Touch on a MyTextureView, with the view's size so the receiver can turn the position into
 * fractions of it.
 */
public interface TouchCallback {
    void onTouch(MotionEvent event, float width, float height);
}
