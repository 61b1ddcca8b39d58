/*
 * Intercepts gestures as SwipeRefreshLayout does until a move is judged horizontal, then leaves
 * the rest of that gesture to the children. It also remembers its refresh listener, so a refresh
 * can be triggered from code.
 */
package com.welbebex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh that reacts to vertical drags only, so horizontal drags reach the pagers
 * inside it. It keeps its listener, so showWithAnimation can run it as a pull would.
 */
public class VerticalSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * Mirror of the listener handed to the superclass, kept only so showWithAnimation can call it.
     */
    private OnRefreshListener listener;
    private final int touchSlop;
    private float startX;
    private float startY;
    private boolean horizontalDrag;

    public VerticalSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public VerticalSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
        super.setOnRefreshListener(listener);
    }

    /**
     * Shows the spinner and runs the listener; setRefreshing(true) alone would not run it.
     */
    public void showWithAnimation() {
        setRefreshing(true);
        if (listener != null)
            listener.onRefresh();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                // Reset on every gesture, so one sideways drag does not block the next vertical
                // pull.
                horizontalDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - startX);
                // A move counts as horizontal once x has moved past the touch slop and further
                // than y, for example slop 8 with dx 12 and dy 5. Once set, the flag stays for the
                // rest of the gesture.
                if (horizontalDrag || (dx > touchSlop && dx > Math.abs(ev.getY() - startY))) {
                    horizontalDrag = true;
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
