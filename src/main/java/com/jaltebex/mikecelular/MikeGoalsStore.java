/*
 * Stores up to twenty short user goals as one newline-joined string in the SharedPreferences it is
 * given. add reads the current list, appends a cleaned goal and writes the whole string back
 * synchronously; list splits that string, cleans each line again and drops the blank ones.
 */
package com.jaltebex.mikecelular;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Objetivos locais do usuário, guardados um por linha. */
public final class MikeGoalsStore {
    private static final String KEY = "local_goals_v1";
    private static final int MAX_GOALS = 20;
    private static final int MAX_LENGTH = 200;

    private MikeGoalsStore() {}

    /**
     * Returns an unmodifiable list, which is empty when prefs is null or nothing is stored.
     */
    public static List<String> list(SharedPreferences prefs) {
        if (prefs == null) return Collections.emptyList();
        String raw = prefs.getString(KEY, "");
        if (raw == null || raw.trim().isEmpty()) return Collections.emptyList();
        ArrayList<String> goals = new ArrayList<>();
        for (String line : raw.split("\\n")) {
            String goal = clean(line);
            if (!goal.isEmpty()) goals.add(goal);
        }
        return Collections.unmodifiableList(goals);
    }

    public static boolean add(SharedPreferences prefs, String goal) {
        if (prefs == null) return false;
        String value = clean(goal);
        // Example: with 20 goals stored, add returns false. Duplicate goals are not checked for.
        if (value.isEmpty() || list(prefs).size() >= MAX_GOALS) return false;
        ArrayList<String> goals = new ArrayList<>(list(prefs));
        goals.add(value);
        // commit writes synchronously and its result is returned, so false can also mean the write
        // failed.
        return prefs.edit().putString(KEY, String.join("\n", goals)).commit();
    }

    private static String clean(String value) {
        if (value == null) return "";
        // Newlines become spaces so a goal never splits into two stored lines. The text is cut to
        // 200 characters after trimming.
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.substring(0, Math.min(MAX_LENGTH, clean.length()));
    }
}
