package com.welbebex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that draws its children in grey scale while setGray(true).
 */
public class GrayLinearLayout extends LinearLayout {
    private final Paint grayPaint = new Paint();
    private boolean gray = false;

    public GrayLinearLayout(Context context) {
        this(context, null);
    }

    public GrayLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        grayPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
    }

    public void setGray(boolean isGray) {
        gray = isGray;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!gray) {
            super.dispatchDraw(canvas);
            return;
        }
        canvas.saveLayer(null, grayPaint);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
