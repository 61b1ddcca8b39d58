/*
 * A GLSurfaceView that is its own renderer and ties decoding to its surface's lifetime. Creating
 * the surface asks the current DeviceControlActivity to start decoding, destroying the surface
 * stops decoding, and each frame only clears the view.
 */
package com.welbebex;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DemoRenderer extends GLSurfaceView implements SurfaceHolder.Callback, GLSurfaceView.Renderer {

    public DemoRenderer(Context context) {
        super(context);
        setRenderer(this);
    }

    public DemoRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRenderer(this);
    }

    @Override
    public void onDetachedFromWindow() {
        RpLogger.logInfo("onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        // The activity is reached through its static getInstance(), so this view acts on whichever
        // screen was created last.
        DeviceControlActivity.getInstance().startDecode();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Decoding is stopped before the superclass tears the surface down, the reverse of
        // surfaceCreated, which calls the superclass first.
        DeviceControlActivity.getInstance().stopDecode();
        super.surfaceDestroyed(holder);
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {

    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {

    }

    @Override
    public void onDrawFrame(GL10 gl10) {

        // Opaque black: RGB all zero with alpha 1.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
