/*
 * Stores which messaging apps may have their notifications read, as one comma-joined preference
 * string; until that preference is first saved, every listed package counts as allowed.
 */
package com.jaltebex.mikecelular;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/** User-selected Android/system sources allowed to interrupt Mike using their own text. */
public final class MikeNotificationSources {
    private MikeNotificationSources() {}

    public static final String PREF = "trusted_notification_sources";

    /**
     * PACKAGES and LABELS are matched by index, so both arrays must keep the same order and
     * length.
     */
    public static final String[] PACKAGES = {
            "com.whatsapp",
            "com.whatsapp.w4b",
            "org.telegram.messenger",
            "com.google.android.apps.messaging",
            "com.android.mms"
    };

    public static final String[] LABELS = {
            "WhatsApp",
            "WhatsApp Business",
            "Telegram",
            "Google Mensagens",
            "SMS do sistema"
    };

    public static boolean isAllowed(SharedPreferences prefs, String packageName) {
        String value = prefs.getString(PREF, null);
        if (value == null) {
            for (String item : PACKAGES) if (item.equals(packageName)) return true;
            return false;
        }
        // Entries are trimmed before comparison; an empty saved string matches none of PACKAGES.
        for (String item : value.split(",")) if (item.trim().equals(packageName)) return true;
        return false;
    }

    public static boolean[] checked(SharedPreferences prefs) {
        boolean[] values = new boolean[PACKAGES.length];
        for (int index = 0; index < PACKAGES.length; index++) values[index] = isAllowed(prefs, PACKAGES[index]);
        return values;
    }

    public static void save(SharedPreferences prefs, boolean[] checked) {
        Set<String> selected = new HashSet<>();
        // Extra entries in either array are ignored because the loop stops at the shorter length.
        for (int index = 0; index < PACKAGES.length && index < checked.length; index++)
            if (checked[index]) selected.add(PACKAGES[index]);
        // HashSet order is unspecified, so the stored order may vary, and isAllowed does not
        // depend on it.
        prefs.edit().putString(PREF, TextUtils.join(",", selected)).apply();
    }
}
