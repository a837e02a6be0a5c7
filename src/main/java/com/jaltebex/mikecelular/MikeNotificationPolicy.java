/*
 * Turns one incoming notification into a speech decision. The checks run in a fixed order and the
 * first that matches wins, ranging from ignoring it, to a generic locked-screen line, to a warning
 * that hides sensitive text, to speaking the title and body.
 */
package com.jaltebex.mikecelular;

import java.util.Locale;

/** Decides notification speech without exposing the raw content of secret-looking alerts. */
public final class MikeNotificationPolicy {
    public enum Kind { IGNORE, GENERIC_LOCK, SENSITIVE, SPEAK }

    public static final class Decision {
        public final Kind kind;
        public final String spoken;
        private Decision(Kind kind, String spoken) {
            this.kind = kind;
            this.spoken = spoken;
        }
        public static Decision ignore() { return new Decision(Kind.IGNORE, ""); }
        public static Decision genericLock() { return new Decision(Kind.GENERIC_LOCK, "Você recebeu uma nova notificação."); }
        public static Decision sensitive() { return new Decision(Kind.SENSITIVE, "Você recebeu uma notificação sensível. Abra a Mike para decidir se deseja ouvi-la."); }
        public static Decision speak(String value) { return new Decision(Kind.SPEAK, value); }
    }

    private MikeNotificationPolicy() {}

    public static Decision decide(
            String ownPackage, String packageName, boolean readingEnabled,
            boolean sourceAllowed, boolean interruptionPaused, boolean ongoing,
            boolean keyguardLocked, boolean lockEnabled, boolean showSensitive,
            String lastAcceptedKey, String key, String title, String text) {
        if (packageName == null || packageName.isEmpty() || packageName.equals(ownPackage)) return Decision.ignore();
        if (!readingEnabled || !sourceAllowed || interruptionPaused || ongoing)
            return Decision.ignore();
        // A null key, or the same key as the last accepted one, is dropped so the same
        // notification is not spoken twice.
        if (key == null || key.equals(lastAcceptedKey)) return Decision.ignore();
        // This runs before any content is read, so a locked screen without lock reading reveals
        // nothing of the title or text.
        if (keyguardLocked && !lockEnabled) return Decision.genericLock();

        String cleanTitle = trim(title);
        String cleanText = trim(text);
        if (cleanTitle.isEmpty() && cleanText.isEmpty()) return Decision.ignore();
        String combined = cleanTitle + " " + cleanText;
        // The sensitivity check sees the whole title and text before the 320-character cut.
        if (looksSensitive(combined) && !showSensitive) return Decision.sensitive();
        String content = cleanTitle.isEmpty() ? cleanText : cleanText.isEmpty() ? cleanTitle : cleanTitle + ". " + cleanText;
        // A 400-character body keeps its first 320 characters plus an ellipsis.
        if (content.length() > 320) content = content.substring(0, 320) + "…";
        return Decision.speak("Nova mensagem. " + content);
    }

    private static String trim(String value) { return value == null ? "" : value.trim(); }

    /**
     * Matching is by substring on the root-locale lowercase text, so any word containing one of
     * these terms counts, and null counts as empty.
     */
    public static boolean looksSensitive(String value) {
        String lower = trim(value).toLowerCase(Locale.ROOT);
        return lower.contains("senha") || lower.contains("password") || lower.contains("código")
                || lower.contains("codigo") || lower.contains("otp") || lower.contains("token")
                || lower.contains("pix") || lower.contains("banco") || lower.contains("pagamento");
    }
}
