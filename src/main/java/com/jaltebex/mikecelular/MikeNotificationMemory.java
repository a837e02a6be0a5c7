/*
 * Keeps, process-wide, the last notification text spoken and up to five distinct recent ones,
 * newest first; the writers and the list reader lock on the class, while last() reads the volatile
 * field without locking.
 */
package com.jaltebex.mikecelular;

import java.util.ArrayDeque;

public final class MikeNotificationMemory {
    private static volatile String lastSpoken = "";
    private static final ArrayDeque<String> recent = new ArrayDeque<>();

    private MikeNotificationMemory() {}

    public static synchronized void setLast(String value) {
        String clean = value == null ? "" : value.trim();
        lastSpoken = clean;
        if (!clean.isEmpty()) {
            // Removing before re-adding keeps one copy of each text and moves a repeat to the
            // front.
            recent.remove(clean);
            recent.addFirst(clean);
            while (recent.size() > 5) recent.removeLast();
        }
    }

    public static String last() {
        return lastSpoken;
    }

    public static synchronized String recentJoined() {
        if (recent.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        int index = 1;
        for (String item : recent) {
            if (out.length() > 0) out.append(". ");
            // With recent holding [b, a], this builds "1: b. 2: a".
            out.append(index++).append(": ").append(item);
        }
        return out.toString();
    }

    public static synchronized void clear() {
        lastSpoken = "";
        recent.clear();
    }
}
