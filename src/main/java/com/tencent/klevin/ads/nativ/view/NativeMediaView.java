package com.tencent.klevin.ads.nativ.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The view that holds a native ad's media (its image, or its player). It keeps the media's aspect ratio when its
 * width is set, tells its status listener when it is put in or taken out of a window and what happens to the
 * window, and passes taps on: a tap on it goes to its click listener, a tap on the player's controls
 * (performAdClick) to its extra click listener when it has one.
 */
public class NativeMediaView extends FrameLayout {
    private ViewStatusListener statusListener;
    private View.OnClickListener extraClickListener;
    private View.OnClickListener clickListener;
    private int mediaWidth;
    private int mediaHeight;

    public NativeMediaView(Context context) {
        super(context);
    }

    /** The media's size in pixels, whose ratio the view keeps. */
    public void setMediaSize(int width, int height) {
        mediaWidth = width;
        mediaHeight = height;
        requestLayout();
    }

    public void setViewStatusListener(ViewStatusListener listener) {
        statusListener = listener;
    }

    public void setExtraOnClickListener(View.OnClickListener listener) {
        extraClickListener = listener;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
        // The listener is kept here as well, because performAdClick falls back to it.
        super.setOnClickListener(listener);
    }

    /** A tap on the player's controls: the extra click listener when there is one, else the click listener. */
    public void performAdClick(View view) {
        // The extra listener takes precedence over the ordinary click listener.
        View.OnClickListener listener = extraClickListener != null ? extraClickListener : clickListener;
        if (listener != null) {
            listener.onClick(view);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is derived only when the width is bounded and the parent leaves the height
        // open. Example: 1080 wide with 1280x720 media gives an exact height of 1080*720/1280 =
        // 607.
        if (mediaWidth > 0 && mediaHeight > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(width * mediaHeight / mediaWidth, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (statusListener != null) {
            statusListener.onAttachedToWindow();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (statusListener != null) {
            statusListener.onDetachedFromWindow();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (statusListener != null) {
            statusListener.onWindowFocusChanged(hasWindowFocus);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (statusListener != null) {
            statusListener.onWindowVisibilityChanged(visibility);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (statusListener != null) {
            // The listener sees every touch, including those a child consumes. It cannot stop
            // dispatch.
            statusListener.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }
}
