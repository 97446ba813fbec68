package com.tencent.klevin.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

/**
 * How much of a view is on screen.
 */
public final class ViewVisibilityUtils {
    private ViewVisibilityUtils() {
    }

    /**
     * Whether the view is shown (when checkShown), at least minSizePx wide and high on screen, and with at least
     * this share (0 to 1) of its area on screen.
     */
    public static boolean isVisible(Context context, View view, int minSizePx, double ratio, boolean checkShown) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0 || (checkShown && !view.isShown())) {
            return false;
        }
        Rect rect = new Rect();
        // False when no part of the view is on screen; the rect is the clipped, on-screen part.
        if (!view.getGlobalVisibleRect(rect) || rect.width() < minSizePx || rect.height() < minSizePx) {
            return false;
        }
        double area = (double) view.getWidth() * view.getHeight();
        // Share of the full size that is on screen. For example, a 200x100 view showing 200x50
        // gives 0.5.
        return rect.width() * (double) rect.height() / area >= ratio;
    }
}
