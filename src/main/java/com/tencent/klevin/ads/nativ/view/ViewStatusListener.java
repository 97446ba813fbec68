package com.tencent.klevin.ads.nativ.view;

import android.view.MotionEvent;

/**
 * What happens to a native ad's media view: put in or taken out of a window, the window's focus and visibility,
 * touches.
 */
public interface ViewStatusListener {
    void onAttachedToWindow();

    void onDetachedFromWindow();

    void onWindowFocusChanged(boolean hasWindowFocus);

    /**
     * visibility is View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    void onWindowVisibilityChanged(int visibility);

    void onTouchEvent(MotionEvent event);
}
