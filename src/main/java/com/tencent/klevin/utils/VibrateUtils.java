package com.tencent.klevin.utils;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.tencent.klevin.KlevinSdk;
import com.tencent.klevin.base.config.AdStrategyConfig;

/**
 * Vibrations that interactive ads ask for.
 */
public final class VibrateUtils {
    private VibrateUtils() {
    }

    /**
     * Vibrates pulses times, each as long as the strategy's interactive vibrate time and apart by its interval; the
     * style sets the strength: 1 light, 2 medium, 3 heavy, any other the device's default.
     */
    public static void vibrate(int style, int pulses) {
        Vibrator vibrator = (Vibrator) KlevinSdk.getInstance().getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator() || pulses <= 0) {
            return;
        }
        long on = AdStrategyConfig.getInstance().getInteractiveVibrateTime();
        long off = AdStrategyConfig.getInstance().getInteractiveVibrateInterval();
        // Styles 1 to 3 give amplitudes 85, 170 and 255; 255 is the largest a waveform accepts.
        int amplitude = style >= 1 && style <= 3 ? 85 * style : VibrationEffect.DEFAULT_AMPLITUDE;
        long[] timings = new long[pulses * 2];
        int[] amplitudes = new int[pulses * 2];
        for (int i = 0; i < pulses; i++) {
            // Segments alternate off, on, starting with off; the first off is 0 so the first pulse
            // starts at once. For example, 2 pulses give [0, on, off, on], and off segments keep
            // amplitude 0.
            timings[2 * i] = i == 0 ? 0 : off;
            timings[2 * i + 1] = on;
            amplitudes[2 * i + 1] = amplitude;
        }
        // Repeat index -1 plays the waveform once.
        vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1));
    }
}
