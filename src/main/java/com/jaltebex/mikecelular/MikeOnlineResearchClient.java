/*
 * Looks up short factual answers online on a single background thread. A search first queries the
 * DuckDuckGo instant-answer API, then falls back to its related topics, then to a Portuguese
 * Wikipedia search plus page summary. Every outcome, network errors included, comes back as a
 * Result rather than an exception, and a successful Result can become a knowledge-store entry.
 * Calling close stops the thread.
 */
package com.jaltebex.mikecelular;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MikeOnlineResearchClient implements AutoCloseable {
    /**
     * One worker thread means searches run one at a time in submission order.
     */
    private final Context context; private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Only the application context is kept, so the client does not hold on to whatever component
     * created it.
     */
    public MikeOnlineResearchClient(Context context) { this.context = context.getApplicationContext(); }
    public boolean hasInternet() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // A network counts only if it both offers internet and has been validated by the system;
        // no active network gives null capabilities and therefore false.
        boolean valid = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        MikeDiagnosticsLog.info(context, "research", "network_check", "validated=" + valid);
        return valid;
    }
    /**
     * Once close has shut the executor down, supplyAsync rejects the task and this call throws
     * instead of returning a future.
     */
    public CompletableFuture<Result> search(String query) { return CompletableFuture.supplyAsync(() -> perform(query), executor); }

    private Result perform(String query) {
        HttpURLConnection connection = null;
        try {
            MikeDiagnosticsLog.info(context, "research", "provider_started", "provider=duckduckgo,chars=" + (query == null ? 0 : query.length()));
            // A null query is sent as an empty search term.
            String encoded = URLEncoder.encode(query == null ? "" : query.trim(), "UTF-8");
            URL url = new URL("https://api.duckduckgo.com/?q=" + encoded + "&format=json&no_html=1&skip_disambig=1");
            connection = (HttpURLConnection) url.openConnection(); connection.setConnectTimeout(8000); connection.setReadTimeout(12000);
            connection.setRequestMethod("GET"); connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("User-Agent", "Mike-Mobile/1 online-research");
            int status = connection.getResponseCode(); if (status < 200 || status >= 300) return Result.failure("pesquisa HTTP " + status);
            JSONObject json = new JSONObject(read(connection.getInputStream()));
            // safeUrl blanks any source that is not https, which makes that answer count as
            // missing below.
            String text = clean(json.optString("AbstractText")); String title = clean(json.optString("Heading")); String src = safeUrl(json.optString("AbstractURL"));
            // This only runs when the abstract or its source is missing; the first related topic
            // with both text and an https link replaces both.
            if (text.isEmpty() || src.isEmpty()) { JSONArray topics = json.optJSONArray("RelatedTopics"); if (topics != null) for (int i=0;i<topics.length();i++){ JSONObject topic=topics.optJSONObject(i); if(topic==null)continue; String topicText=clean(topic.optString("Text")); String topicUrl=safeUrl(topic.optString("FirstURL")); if(!topicText.isEmpty()&&!topicUrl.isEmpty()){text=topicText;src=topicUrl;title="Resultado relacionado";break;}}}
            if (text.isEmpty() || src.isEmpty()) {
                MikeDiagnosticsLog.info(context, "research", "provider_fallback", "provider=wikipedia");
                Result wikipedia = performWikipedia(query);
                // A Wikipedia failure's own reason is replaced by one generic message.
                if (wikipedia.ok) return wikipedia;
                return Result.failure("não encontrei um resumo confiável para esta busca");
            }
            return new Result(true, text, title.isEmpty() ? "Pesquisa online" : title, src, null);
        } catch (Exception e) { MikeDiagnosticsLog.error(context, "research", "provider_error", "provider=duckduckgo", e); return Result.failure(e.getMessage() == null ? "falha de rede" : e.getMessage()); } finally { if (connection != null) connection.disconnect(); }
    }

    private Result performWikipedia(String query) {
        HttpURLConnection connection = null;
        try {
            String encoded = URLEncoder.encode(query == null ? "" : query.trim(), "UTF-8");
            // srlimit=1 asks for only the best match, whose title then selects the summary page.
            URL search = new URL("https://pt.wikipedia.org/w/api.php?action=query&list=search&srsearch=" + encoded + "&srlimit=1&format=json&utf8=1");
            connection = (HttpURLConnection) search.openConnection(); connection.setConnectTimeout(8000); connection.setReadTimeout(12000);
            connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("User-Agent", "Mike-Mobile/1 online-research");
            if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) return Result.failure("Wikipédia indisponível");
            JSONObject root = new JSONObject(read(connection.getInputStream())); JSONArray hits = root.optJSONObject("query") == null ? null : root.optJSONObject("query").optJSONArray("search");
            if (hits == null || hits.length() == 0) return Result.failure("Wikipédia sem resultado");
            String title = hits.optJSONObject(0).optString("title");
            // Spaces become underscores before encoding, so "Rio de Janeiro" becomes
            // "Rio_de_Janeiro".
            String path = URLEncoder.encode(title.replace(" ", "_"), "UTF-8").replace("+", "%20");
            // The search connection is closed here because the variable is reused for the summary
            // request, and finally only closes the last one.
            connection.disconnect();
            URL summary = new URL("https://pt.wikipedia.org/api/rest_v1/page/summary/" + path);
            connection = (HttpURLConnection) summary.openConnection(); connection.setConnectTimeout(8000); connection.setReadTimeout(12000);
            connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("User-Agent", "Mike-Mobile/1 online-research");
            if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) return Result.failure("resumo da Wikipédia indisponível");
            JSONObject page = new JSONObject(read(connection.getInputStream())); String text = clean(page.optString("extract"));
            // Falls back to the search-hit title when the page has no title object or its display
            // text cleans to empty.
            String label = clean(page.optJSONObject("title") == null ? title : page.optJSONObject("title").optString("display"));
            String url = safeUrl("https://pt.wikipedia.org/wiki/" + path);
            if (text.isEmpty()) return Result.failure("Wikipédia sem resumo"); return new Result(true, text, label.isEmpty() ? title : label, url, null);
        } catch (Exception e) { MikeDiagnosticsLog.error(context, "research", "fallback_error", "provider=wikipedia", e); return Result.failure("fallback Wikipédia: " + (e.getMessage() == null ? "falha" : e.getMessage())); }
        finally { if (connection != null) connection.disconnect(); }
    }
    /**
     * Lines are joined without separators, and reading stops once 120000 characters have been
     * collected, which bounds memory for large bodies.
     */
    private static String read(InputStream input) throws Exception { StringBuilder out=new StringBuilder(); try(BufferedReader r=new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))){String line;while((line=r.readLine())!=null&&out.length()<120000)out.append(line);} return out.toString(); }
    /**
     * Collapses any run of whitespace to one space, so line breaks in answers become spaces.
     */
    private static String clean(String s){ return s == null ? "" : s.replaceAll("\\s+", " ").trim(); }
    private static String safeUrl(String s){ return s != null && s.startsWith("https://") ? s : ""; }
    @Override public void close(){ executor.shutdownNow(); }
    /**
     * Failures carry empty answer and source fields and a non-null error; successes have a null
     * error.
     */
    public static final class Result { public final boolean ok; public final String answer, sourceTitle, sourceUrl, error; Result(boolean ok,String a,String t,String u,String e){this.ok=ok;answer=a;sourceTitle=t;sourceUrl=u;error=e;} static Result failure(String e){return new Result(false,"","","",e);}
        /**
         * The timestamp is the current time to the minute in the device's default time zone.
         */
        public MikeKnowledgeStore.Entry toEntry(String query){ return new MikeKnowledgeStore.Entry(query, answer, sourceTitle, sourceUrl, new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date())); }}
}
