/*
 * Makes the controller's video container feed all touches and its size to a RemoteControlAdapter.
 * With no adapter it acts as a plain RelativeLayout.
 */
package com.mi.misupport.remote.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.mi.misupport.remote.RemoteControlAdapter;

/**
 * Holds the remote phone's video on the controller side. Once an adapter is set, every touch on
 * the view, the video render included, goes to it, and the view's size is its control panel size.
 */
public class RemoteVideoView extends RelativeLayout {
    private RemoteControlAdapter mGestureInterpreter;

    public RemoteVideoView(Context context) {
        super(context);
    }

    public RemoteVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view is usually laid out already, so its current size is passed on at once.
     */
    public void setGestureInterpreter(RemoteControlAdapter adapter) {
        mGestureInterpreter = adapter;
        // A size of zero means the view is not laid out yet, and onSizeChanged will pass the size
        // later.
        if (adapter != null && getWidth() > 0 && getHeight() > 0) {
            adapter.setControlPanelSize(getWidth(), getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mGestureInterpreter != null) {
            mGestureInterpreter.setControlPanelSize(w, h);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting takes the gesture from the child views, the video render included, so
        // onTouchEvent below sees it.
        return mGestureInterpreter != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mGestureInterpreter != null) {
            // The adapter's answer is returned as is. If it says false for a DOWN, the rest of
            // that gesture is not delivered here.
            return mGestureInterpreter.performTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
