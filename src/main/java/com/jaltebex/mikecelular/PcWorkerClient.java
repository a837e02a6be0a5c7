/*
 * Posts a question to a worker's `/ui/chat` endpoint over HTTP and turns the JSON reply into a
 * `Reply`. `ask` checks the address through `MikePrivateAddressPolicy` and rejects a blank
 * question, returning an already-completed failed future in either case. Otherwise `request` runs
 * on the common fork-join pool and builds the body, reads the response, and extracts the answer,
 * origin and up to five source links. Exceptions inside `request` are caught, so the future
 * completes with a `Reply` whose `ok` is false instead of completing exceptionally.
 */
package com.jaltebex.mikecelular;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/** Minimal client for the PC worker chat endpoint on a private address. */
public final class PcWorkerClient {

    /**
     * `ok` is true only when the answer is non-empty. A failed reply can still carry `origin` and
     * `sources`. `sources` is never null, because null is turned into an empty string.
     */
    public static final class Reply {
        public final boolean ok;
        public final String answer;
        public final String origin;
        public final String error;
        public final String sources;
        Reply(boolean ok, String answer, String origin, String error) { this(ok, answer, origin, error, ""); }
        Reply(boolean ok, String answer, String origin, String error, String sources) {
            this.ok = ok; this.answer = answer; this.origin = origin; this.error = error;
            this.sources = sources == null ? "" : sources;
        }
    }

    public CompletableFuture<Reply> ask(String address, String question) {
        return ask(address, question, "");
    }

    /**
     * A null or blank token means no `Authorization` header is sent. The question and token are
     * both trimmed before `request` sees them.
     */
    public CompletableFuture<Reply> ask(String address, String question, String token) {
        final String target = normalize(address);
        if (target == null) {
            MikeDiagnosticsLog.warn(null, "pc_worker", "address_rejected",
                "private_address_policy=false");
            return CompletableFuture.completedFuture(
                new Reply(false, "", "", "Endereço PC não permitido."));
        }
        if (question == null || question.trim().isEmpty()) {
            MikeDiagnosticsLog.warn(null, "pc_worker", "question_rejected", "empty=true");
            return CompletableFuture.completedFuture(
                new Reply(false, "", "", "Pergunta vazia."));
        }
        MikeDiagnosticsLog.info(null, "pc_worker", "request_queued",
            "address=" + target + ",question_chars=" + question.trim().length() +
            ",token_present=" + (token != null && !token.trim().isEmpty()));
        // `supplyAsync` is given no executor, so the blocking HTTP call runs on
        // `ForkJoinPool.commonPool()`.
        return CompletableFuture.supplyAsync(() ->
            request(target, question.trim(), token == null ? "" : token.trim()));
    }

    private Reply request(String address, String question, String token) {
        HttpURLConnection connection = null;
        try {
            MikeDiagnosticsLog.info(null, "pc_worker", "request_started", "address=" + address);
            URL url = new URL("http://" + address + "/ui/chat");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // The connect timeout is 4 seconds, and reads may wait up to 120 seconds for a slow
            // answer.
            connection.setConnectTimeout(4_000);
            connection.setReadTimeout(120_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            // The body is assembled by hand, so the wrapped question must pass through
            // `jsonEscape` to keep the string literal well formed.
            String body = "{\"message\":\"" +
                jsonEscape(MikePromptSafety.wrap(question)) + "\",\"agent_mode\":false,\"response_mode\":\"fast\"}";
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            MikeDiagnosticsLog.info(null, "pc_worker", "response", "http=" + code);
            // For codes of 400 and above, `getInputStream` would throw, so the error stream is
            // read instead.
            InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            // `getErrorStream` can return null when the server sent no body.
            if (stream == null) return new Reply(false, "", "", "PC respondeu HTTP " + code);
            StringBuilder raw = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) raw.append(line);
            }
            // The error body is read fully and then discarded, and only the status code is
            // reported.
            if (code >= 400) return new Reply(false, "", "", "PC respondeu HTTP " + code);
            JSONObject json = new JSONObject(raw.toString());
            String answer = json.optString("answer", "");
            JSONObject by = json.optJSONObject("answered_by");
            // The origin prefers `peer`, then `route`, then `"PC/worker"`. For example,
            // `{"route":"lan"}` gives `"lan"`, while a missing `answered_by` gives `"PC/worker"`.
            String origin = by != null ? by.optString("peer", by.optString("route", "PC/worker")) : "PC/worker";
            String sources = renderSources(json.optJSONArray("sources"));
            // `citations` is used only when `sources` is absent or yields no http(s) links.
            if (sources.isEmpty()) sources = renderSources(json.optJSONArray("citations"));
            MikeDiagnosticsLog.info(null, "pc_worker",
                answer.isEmpty() ? "empty_answer" : "success",
                "origin=" + origin + ",sources=" + (!sources.isEmpty()));
            return answer.isEmpty() ? new Reply(false, "", origin, "O PC não devolveu resposta.", sources)
                                    : new Reply(true, answer, origin, "", sources);
        } catch (Exception error) {
            MikeDiagnosticsLog.error("pc_worker", "request_exception",
                "exception=" + error.getClass().getSimpleName(), error);
            return new Reply(false, "", "", "Não foi possível falar com o PC: " + error.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private String normalize(String value) {
        return MikePrivateAddressPolicy.normalize(value);
    }

    private String renderSources(JSONArray items) {
        if (items == null) return "";
        StringBuilder rendered = new StringBuilder();
        // Only the first five entries are examined, not the first five valid ones. With seven
        // items where item 2 has no http(s) URL, at most four lines are produced.
        int count = Math.min(5, items.length());
        for (int i = 0; i < count; i++) {
            Object item = items.opt(i);
            String title = "";
            String url = "";
            if (item instanceof JSONObject) {
                JSONObject source = (JSONObject) item;
                // The title falls back from `title` to `name`, and the URL falls back from `url`
                // to `link`.
                title = source.optString("title", source.optString("name", "")).trim();
                url = source.optString("url", source.optString("link", "")).trim();
            } else if (item != null) {
                // A non-object entry, such as a bare URL string, is used as the URL with no title.
                url = String.valueOf(item).trim();
            }
            if (!(url.startsWith("https://") || url.startsWith("http://"))) continue;
            if (rendered.length() > 0) rendered.append("\n");
            // Each line reads "- title — url", or "- url" when the title is empty.
            rendered.append("- ").append(title.isEmpty() ? url : title + " — " + url);
        }
        return rendered.toString();
    }

    private String jsonEscape(String value) {
        // Backslashes are replaced first. Otherwise the backslashes added for quotes and newlines
        // would themselves be doubled.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
    }
}
