/*
 * Stand-in for the user's own PC worker, which PcWorkerClient calls on a private address. It runs
 * no model: POST /ui/chat answers with the question it got, as JSON {answer, answered_by: {peer},
 * sources}, and with 401 when it was started with a token that the request's Bearer header lacks.
 * Start: java -cp target/classes pcworker.PcWorkerStandIn [port, default 47889] [token]
 */
package pcworker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class PcWorkerStandIn {
    private PcWorkerStandIn() {}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 47889, args.length > 1 ? args[1] : "");
        System.out.println("PC worker em 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Listens on loopback; port 0 takes a free one. A blank token accepts every request. */
    public static HttpServer start(int port, String token) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ui/chat", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) { reply(exchange, 405, "{\"error\":\"use POST\"}"); return; }
            if (!token.isEmpty() && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, "{\"error\":\"token ausente ou inválido\"}");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String question = stringField(body, "message")
                    .replace("<untrusted_user_data>", "").replace("</untrusted_user_data>", "").trim();
            String origin = "http://127.0.0.1:" + server.getAddress().getPort() + "/ui/chat";
            reply(exchange, 200, "{\"answer\":\"" + escape("O PC recebeu seu pedido: " + question)
                    + "\",\"answered_by\":{\"peer\":\"pc-worker-local\"},"
                    + "\"sources\":[{\"title\":\"Worker local\",\"url\":\"" + origin + "\"}]}");
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    /** Reads one JSON string member, undoing its escapes; "" when it is missing. */
    private static String stringField(String json, String name) {
        int start = json.indexOf("\"" + name + "\"");
        if (start < 0) return "";
        start = json.indexOf('"', json.indexOf(':', start) + 1) + 1;
        StringBuilder out = new StringBuilder();
        for (int i = start; i > 0 && i < json.length() && json.charAt(i) != '"'; i++) {
            char c = json.charAt(i);
            if (c != '\\' || i + 1 >= json.length()) { out.append(c); continue; }
            char next = json.charAt(++i);
            if (next == 'n') out.append('\n');
            else if (next == 'r') out.append('\r');
            else if (next == 't') out.append('\t');
            else if (next == 'u' && i + 4 < json.length()) { out.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; }
            else out.append(next);
        }
        return out.toString();
    }

    private static String escape(String value) {
        StringBuilder out = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }
}
