/*
 * Decides whether a notification comes from a contact the user trusts, by substring matching on
 * its normalized title and text. The contact list is one string in preferences, split on commas,
 * semicolons or newlines. The filter is off by default, and while it is off every notification
 * passes.
 */
package com.jaltebex.mikecelular;

import android.content.SharedPreferences;

import java.text.Normalizer;
import java.util.Locale;

/** Locally stored trusted contacts used to filter notifications by title and text. */
public final class MikeTrustedContacts {
    private static final String ENABLED_KEY = "read_only_trusted_contacts";
    private static final String KEY = "trusted_contacts";

    private MikeTrustedContacts() { }

    public static boolean enabled(SharedPreferences p) {
        return p != null && p.getBoolean(ENABLED_KEY, false);
    }

    /**
     * When the filter is on, an empty list or empty notification text lets nothing through. With
     * "Ana; João" saved, the title "João Silva" becomes "joao silva", which contains "joao", so it
     * matches; a bare substring also means "ana" matches "Mariana".
     */
    public static boolean matches(SharedPreferences p, String title, String text) {
        if (!enabled(p)) return true;
        if (p == null) return false;
        String configured = p.getString(KEY, "");
        String notification = normalize((title == null ? "" : title) + " " +
                (text == null ? "" : text));
        if (notification.isEmpty()) return false;
        // Runs of separators give no empty entries, and any blank entry left over is skipped
        // below.
        for (String raw : configured.split("[,;\\n\\r]+")) {
            String contact = normalize(raw);
            if (!contact.isEmpty() && notification.contains(contact)) return true;
        }
        return false;
    }

    public static String get(SharedPreferences p) {
        return p != null ? p.getString(KEY, "") : "";
    }

    public static void save(SharedPreferences p, String value) {
        if (p != null) p.edit()
                .putString(KEY, value == null ? "" : value.trim())
                .apply();
    }

    public static void setEnabled(SharedPreferences p, boolean value) {
        if (p != null) p.edit().putBoolean(ENABLED_KEY, value).apply();
    }

    /**
     * NFD splits accented letters into a base and a mark, and the marks are then removed, so "São"
     * becomes "sao". Any character other than a letter, digit, @, +, ., _, space or - turns into a
     * space, and repeated spaces collapse to one.
     */
    private static String normalize(String value) {
        return Normalizer.normalize(value == null ? "" : value,
                        Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9@+._ -]", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }
}
