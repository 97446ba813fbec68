/*
 * Stand-in for the Mintegral ad SDK (an ad service that can't be had here): what its classes share.
 * Every load is answered on the main looper: a unit id names the ad unit, an empty one is refused with a message,
 * any other is filled with campaigns made from the request.
 */
package com.mbridge.msdk.out;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

public final class MBridgeService {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final AtomicInteger REQUESTS = new AtomicInteger();

    private MBridgeService() {
    }

    public interface Answer {
        void filled(String requestId);

        void failed(String message);
    }

    /** Answers one load request for the unit on the main looper. */
    static void answer(String unitId, Answer answer) {
        String requestId = "mb-" + REQUESTS.incrementAndGet();
        MAIN.post(() -> {
            if (TextUtils.isEmpty(unitId)) {
                answer.failed("EXCEPTION_UNIT_ID_EMPTY: the unit id is empty");
            } else {
                answer.filled(requestId);
            }
        });
    }

    /**
     * Shows the campaign in the group: its creative, which clicks, and, when closable, a close button.
     */
    static void showAd(ViewGroup group, Campaign campaign, String note, boolean closable, Runnable onClick,
                       Runnable onClose) {
        TextView creative = new TextView(group.getContext());
        creative.setText(campaign.getAppName() + " - " + campaign.getAdCall() + note);
        creative.setOnClickListener(v -> onClick.run());
        group.addView(creative, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (closable) {
            TextView close = new TextView(group.getContext());
            close.setText("Close");
            close.setOnClickListener(v -> onClose.run());
            group.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
    }

    /** Runs onShown once, when the view is first on screen (at once if it is already). */
    public static void whenShown(View view, Runnable onShown) {
        if (view.isAttachedToWindow()) {
            onShown.run();
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                onShown.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
