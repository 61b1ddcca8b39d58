/*
 * A texture view whose touch handling is replaced by a callback that gets each event plus the
 * current width and height.
 */
package com.welbebex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

/**
 * The remote screen. Touches go to a TouchCallback together with the view's width and height.
 */
public class MyTextureView extends TextureView {

    public MyTextureView(Context context) {
        super(context);
    }

    public MyTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Overloads setOnTouchListener; returning true consumes every event, so the whole gesture
     * keeps arriving and not only ACTION_DOWN.
     */
    public void setOnTouchListener(final TouchCallback callback) {
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                callback.onTouch(event, getWidth(), getHeight());
                return true;
            }
        });
    }
}
