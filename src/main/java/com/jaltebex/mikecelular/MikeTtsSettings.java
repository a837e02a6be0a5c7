/*
 * Stores the speech rate as a whole percentage and returns it as a TextToSpeech rate factor. Both
 * reading and saving clamp the value to 50–100, with a default of 80, which gives a factor of 0.8.
 */
package com.jaltebex.mikecelular;

import android.content.SharedPreferences;

/** Persisted, conservative speech-rate preference, clamped to 50–100 percent. */
public final class MikeTtsSettings {
    private static final String KEY_RATE_PERCENT = "tts_rate_percent";

    private MikeTtsSettings() { }

    /**
     * Clamping on read also corrects out-of-range values written elsewhere; for example, 30 is
     * read back as 50.
     */
    public static int percent(SharedPreferences prefs) {
        int value = prefs == null ? 80 : prefs.getInt(KEY_RATE_PERCENT, 80);
        return Math.max(50, Math.min(100, value));
    }

    public static float rate(SharedPreferences prefs) { return percent(prefs) / 100f; }

    /**
     * Saving 120 stores 100, so the stored value is always in range.
     */
    public static void savePercent(SharedPreferences prefs, int percent) {
        if (prefs != null) prefs.edit()
                .putInt(KEY_RATE_PERCENT, Math.max(50, Math.min(100, percent)))
                .apply();
    }
}
