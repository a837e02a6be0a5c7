/*
 * Caches answers fetched from the web as a JSON array string in a private SharedPreferences file,
 * each with its source title, URL and save time, and finds a cached answer whose question shares
 * enough significant words with a new one. save drops any entry with the same question, appends
 * the new one and keeps the 80 newest. findRelated scores every stored question by the normalized
 * terms it shares with the new one. save, findRelated and clear are synchronized on the instance,
 * and save and findRelated parse the stored array afresh on each call.
 */
package com.jaltebex.mikecelular;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cache local de consultas WEB bem-sucedidas, com proveniência obrigatória.
 */
public final class MikeKnowledgeStore {
    private static final String PREFS = "mike_knowledge_cache";
    private static final String KEY = "entries";
    private static final int MAX_ENTRIES = 80;
    /**
     * Words are compared after normalization, so accented forms match; for example "você" is
     * stopped as "voce". Words shorter than four letters need no listing, because terms drops them
     * anyway.
     */
    private static final Set<String> STOP = new HashSet<>(
            Arrays.asList("para", "como", "qual", "quais", "quando", "onde", "isso",
                    "essa", "este", "esta", "sobre", "mais", "muito", "pode", "posso",
                    "mike", "voce"));

    private final SharedPreferences prefs;

    public MikeKnowledgeStore(Context context) {
        // Using the application context keeps the store from holding on to a shorter-lived
        // context.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static final class Entry {
        public final String query;
        public final String answer;
        public final String sourceTitle;
        public final String sourceUrl;
        public final String savedAt;

        /**
         * Each field is truncated to its limit and null becomes "", so toJson and footer never see
         * null.
         */
        public Entry(String query, String answer, String sourceTitle, String sourceUrl,
                     String savedAt) {
            this.query = limit(query, 240);
            this.answer = limit(answer, 4_000);
            this.sourceTitle = limit(sourceTitle, 240);
            this.sourceUrl = limit(sourceUrl, 1_000);
            this.savedAt = limit(savedAt, 80);
        }

        JSONObject toJson() throws Exception {
            JSONObject object = new JSONObject();
            object.put("query", query);
            object.put("answer", answer);
            object.put("sourceTitle", sourceTitle);
            object.put("sourceUrl", sourceUrl);
            object.put("savedAt", savedAt);
            return object;
        }

        /**
         * optString yields "" for a missing key, so a partial object still builds an Entry.
         */
        static Entry from(JSONObject object) {
            return new Entry(object.optString("query"), object.optString("answer"),
                    object.optString("sourceTitle"), object.optString("sourceUrl"),
                    object.optString("savedAt"));
        }

        public String footer() {
            return "Fonte: " + sourceTitle + " — " + sourceUrl + " (consultada " + savedAt + ")";
        }

        private static String limit(String value, int max) {
            if (value == null) return "";
            return value.length() <= max ? value : value.substring(0, max);
        }
    }

    public synchronized void save(Entry entry) {
        if (entry == null || entry.answer.trim().isEmpty() || !isWebUrl(entry.sourceUrl)) return;
        JSONArray current = read();
        JSONArray next = new JSONArray();
        try {
            for (int i = 0; i < current.length(); i++) {
                JSONObject item = current.optJSONObject(i);
                // The match on the question ignores case and uses the already-truncated query, so
                // saving a question again moves it to the end with the new answer.
                if (item == null || !entry.query.equalsIgnoreCase(item.optString("query"))) next.put(item);
            }
            next.put(entry.toJson());
            // Example: 81 items after the append give an offset of 1, so the oldest item, at index
            // 0, is dropped.
            int offset = Math.max(0, next.length() - MAX_ENTRIES);
            JSONArray bounded = new JSONArray();
            for (int i = offset; i < next.length(); i++) bounded.put(next.get(i));
            // apply writes asynchronously. A JSON exception skips the write, leaving the stored
            // data unchanged.
            prefs.edit().putString(KEY, bounded.toString()).apply();
        } catch (Exception ignored) {}
    }

    public synchronized Entry findRelated(String query) {
        Set<String> needed = terms(query);
        if (needed.isEmpty()) return null;
        Entry best = null;
        int bestScore = 0;
        JSONArray current = read();
        for (int i = 0; i < current.length(); i++) {
            JSONObject object = current.optJSONObject(i);
            if (object == null) continue;
            Set<String> stored = terms(object.optString("query"));
            int score = 0;
            for (String term : needed) if (stored.contains(term)) score++;
            // The strict comparison keeps the earliest stored entry when two entries tie.
            if (score > bestScore) {
                bestScore = score;
                best = Entry.from(object);
            }
        }
        // Example: "Como cuidar das plantas?" gives the terms {cuidar, planta}. A stored "plantas
        // de interior" gives {planta, interior}, which scores 1 of 2 terms, so the result is null.
        // A query with a single term accepts one shared term.
        return bestScore >= 2 || (bestScore == 1 && needed.size() == 1) ? best : null;
    }

    public synchronized void clear() { prefs.edit().remove(KEY).apply(); }

    private JSONArray read() {
        // Unparseable stored text reads as an empty array, and the next save overwrites it.
        try { return new JSONArray(prefs.getString(KEY, "[]")); }
        catch (Exception ignored) { return new JSONArray(); }
    }

    private static Set<String> terms(String value) {
        if (value == null) return Collections.emptySet();
        Set<String> output = new HashSet<>();
        for (String raw : value.split("[^\\p{L}\\p{Nd}]+")) {
            String normalized = Normalizer.normalize(raw, Normalizer.Form.NFD)
                    .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
            // The plural "s" is trimmed only from words over five letters: "plantas" becomes
            // "planta", but "casas" stays as it is.
            if (normalized.length() > 5 && normalized.endsWith("s")) {
                normalized = normalized.substring(0, normalized.length() - 1);
            }
            // The length and stop-word checks run after trimming and after accent removal.
            if (normalized.length() >= 4 && !STOP.contains(normalized)) output.add(normalized);
        }
        return output;
    }

    private static boolean isWebUrl(String url) {
        return url != null && url.startsWith("https://");
    }
}
