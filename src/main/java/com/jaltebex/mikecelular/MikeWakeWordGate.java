package com.jaltebex.mikecelular;

import java.util.Locale;

/** Gate that decides whether a transcript contains "Mike". */
public final class MikeWakeWordGate {
    private MikeWakeWordGate() {}

    /** Returns the command after the wake word, an empty string for wake-only,
     * or null when the transcript does not contain the wake word. */
    public static String commandAfterWakeWord(String transcript) {
        if (transcript == null) return null;
        String lower = transcript.toLowerCase(Locale.ROOT);
        int marker = -1;
        int markerEnd = -1;
        for (String alias : new String[] {"mike", "maike", "maique"}) {
            int found = lower.indexOf(alias);
            while (found >= 0) {
                int end = found + alias.length();
                boolean boundedBefore = found == 0
                    || !Character.isLetterOrDigit(lower.charAt(found - 1));
                boolean boundedAfter = end >= lower.length()
                    || !Character.isLetterOrDigit(lower.charAt(end));
                // Keeps the earliest whole-word match across all aliases, so position in the text
                // decides, not alias order. The boundary checks reject forms like "mikey".
                if (boundedBefore && boundedAfter && (marker < 0 || found < marker)) {
                    marker = found;
                    markerEnd = end;
                }
                found = lower.indexOf(alias, found + alias.length());
            }
        }
        if (marker < 0) return null;
        // Offsets come from the lowercased copy, and the clamp keeps substring in range if
        // lowercasing changed the length. For example, "Mike, ligar" yields "ligar".
        int index = Math.min(transcript.length(), markerEnd);
        while (index < transcript.length()
            && !Character.isLetterOrDigit(transcript.charAt(index))) index++;
        return transcript.substring(index).trim();
    }
}
