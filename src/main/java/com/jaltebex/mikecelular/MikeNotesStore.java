/*
 * Keeps up to 20 user notes in private SharedPreferences, newest first. Each note is
 * Base64-encoded and the encodings are joined by newlines, so notes that contain line breaks still
 * survive storage in one string. add reads the current list, puts the new note first, drops the
 * excess at the end and rewrites the string; read decodes each line.
 */
package com.jaltebex.mikecelular;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Armazenamento local de notas: cada nota em Base64, uma por linha, até 20 notas. */
public final class MikeNotesStore {
    private static final String PREFS = "mike_notes";
    private static final String KEY = "items";
    private final SharedPreferences prefs;

    public MikeNotesStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The synchronized methods exclude each other only for calls on the same instance.
     */
    public synchronized void add(String text) {
        String value = text == null ? "" : text.trim();
        if (value.isEmpty()) return;
        ArrayList<String> notes = new ArrayList<>(read());
        // The newest note goes to index 0. The loop below removes from the end, so with 21 notes
        // the oldest one is dropped.
        notes.add(0, value);
        while (notes.size() > 20) notes.remove(notes.size() - 1);
        StringBuilder out = new StringBuilder();
        for (String note : notes) {
            if (out.length() > 0) out.append('\n');
            // NO_WRAP keeps each encoding free of line breaks, so '\n' appears only as the
            // separator between notes.
            out.append(Base64.encodeToString(note.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
        prefs.edit().putString(KEY, out.toString()).apply();
    }

    public synchronized List<String> read() {
        String raw = prefs.getString(KEY, "");
        if (raw.isEmpty()) return Collections.emptyList();
        ArrayList<String> notes = new ArrayList<>();
        for (String line : raw.split("\\n")) {
            // A line that fails to decode is skipped, so only that note is lost and the rest are
            // still read.
            try { notes.add(new String(Base64.decode(line, Base64.NO_WRAP), StandardCharsets.UTF_8)); }
            catch (Exception ignored) {}
        }
        return notes;
    }

    public synchronized void clear() { prefs.edit().remove(KEY).apply(); }
}
