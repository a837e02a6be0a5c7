/*
 * Tests the network features against loopback servers: a PC worker reached by host:port and token,
 * and online research through DuckDuckGo with a Wikipedia fallback, whose answers are cached for
 * reuse offline. Research traffic is sent to the local server by a URL stream handler factory
 * installed once per JVM, and the JSON served is chosen by path prefix. Network validation is set
 * through ConnectivityManager's shadow.
 */
package com.jaltebex.mikecelular;

import static com.jaltebex.mikecelular.MainActivityTest.click;
import static com.jaltebex.mikecelular.MainActivityTest.find;
import static com.jaltebex.mikecelular.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import pcworker.PcWorkerStandIn;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    /**
     * Read by the handler on connection threads, hence volatile; each serve call points it at the
     * new server's port.
     */
    private static volatile int port;
    /**
     * URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
     * second call, so this flag makes redirect run its body just once across tests.
     */
    private static boolean redirected;
    private HttpServer server;

    @After
    public void tearDown() { if (server != null) server.stop(0); }

    /** Sends DuckDuckGo's and Wikipedia's fixed https addresses to the loopback server. */
    private static synchronized void redirect() throws IOException {
        if (redirected) return;
        // Created before the factory is installed, so it keeps the default https handler.
        URL https = new URL("https://localhost/");
        // Returning null for any protocol other than https leaves those protocols on their default
        // handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException {
                if (url.getHost().equals("api.duckduckgo.com") || url.getHost().equals("pt.wikipedia.org"))
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                // Resolving against the earlier https URL reuses its default handler, so other
                // https hosts open normal connections instead of coming back into this handler.
                return new URL(https, url.toString()).openConnection();
            }
        });
        redirected = true;
    }

    /** Serves each path prefix's JSON and records every request. */
    private List<String> serve(Map<String, String> answers) throws IOException {
        redirect();
        List<String> asked = new ArrayList<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            asked.add(path);
            String json = "{}";
            // Checks every prefix; if several match, the last in the map's iteration order wins,
            // and a path that matches none gets "{}".
            for (Map.Entry<String, String> answer : answers.entrySet()) if (path.startsWith(answer.getKey())) json = answer.getValue();
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        });
        server.start();
        // Set after start so that the handler redirects to the live port.
        port = server.getAddress().getPort();
        return asked;
    }

    private static void network(Context context, boolean validated) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // INTERNET is always added, so the two cases differ only in VALIDATED.
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    private static void type(MainActivity activity, String hint, String value) {
        ((EditText) find(activity.getWindow().getDecorView(), hint)).setText(value);
    }

    @Test
    public void pcConnectRequestIsAnsweredByThePrivateWorker() throws Exception {
        // The worker requires the token "segredo", so typing the same token must pass.
        server = PcWorkerStandIn.start(0, "segredo");
        MainActivity activity = MainActivityTest.start(new Intent());
        type(activity, "Endereço do PC (host:porta)", "127.0.0.1:" + server.getAddress().getPort());
        type(activity, "Token do PC (opcional)", "segredo");
        activity.request.setText("revise o código do meu projeto");
        click(activity, "Perguntar");
        waitFor(() -> activity.answer.getText().toString().startsWith("O PC recebeu"));
        // The answer shows the worker's reply, its origin, and a source list linking to the
        // worker's chat page on the same port.
        assertEquals("O PC recebeu seu pedido: revise o código do meu projeto\nOrigem: pc-worker-local\nFontes:\n"
                + "- Worker local — http://127.0.0.1:" + server.getAddress().getPort() + "/ui/chat",
                activity.answer.getText().toString());

        type(activity, "Token do PC (opcional)", "outro");
        click(activity, "Perguntar");
        // A wrong token gets HTTP 401 from the worker, which is shown as it is.
        waitFor(() -> "PC respondeu HTTP 401".equals(activity.answer.getText().toString()));
        type(activity, "Endereço do PC (host:porta)", "example.com");
        click(activity, "Perguntar");
        // A host outside the allowed addresses is refused at once, so no waitFor is needed before
        // the check.
        assertEquals("Endereço PC não permitido.", activity.answer.getText().toString());
    }

    @Test
    public void researchIsSavedThenAnsweredFromTheCacheOffline() throws Exception {
        // Only a query beginning with "capital" gets an abstract, with a heading and a Wikipedia
        // URL for the source footer.
        List<String> asked = serve(Map.of("/?q=capital", "{\"AbstractText\":\"Oslo é a capital da Noruega.\","
                + "\"Heading\":\"Oslo\",\"AbstractURL\":\"https://pt.wikipedia.org/wiki/Oslo\"}"));
        MainActivity activity = MainActivityTest.start(new Intent());
        network(activity, true);
        activity.request.setText("capital da Noruega");
        click(activity, "Pesquisar online");
        waitFor(() -> activity.answer.getText().toString().startsWith("Oslo"));
        String footer = "\nFonte: Oslo — https://pt.wikipedia.org/wiki/Oslo (consultada ";
        // The footer gives the source title and URL, then a consultation time that the test does
        // not check.
        assertTrue(activity.answer.getText().toString().startsWith("Oslo é a capital da Noruega." + footer));

        network(activity, false);
        click(activity, "Pesquisar online");
        // Without validated internet, the research button makes no request.
        assertEquals("Sem internet validada; nada foi pesquisado.", activity.answer.getText().toString());
        activity.request.setText("qual a capital da Noruega?");
        click(activity, "Perguntar");
        // A differently worded question asked through Perguntar is answered offline from the saved
        // research, with the same footer.
        assertTrue(activity.answer.getText().toString().startsWith("Oslo é a capital da Noruega." + footer));
        // Only the first search reached the server; the second answer came from the cache.
        assertEquals(1, asked.size());
    }

    @Test
    public void wikipediaAnswersWhenDuckDuckGoHasNoAbstract() throws Exception {
        // DuckDuckGo returns an empty abstract, so the client searches Wikipedia and then fetches
        // the summary of the first title, percent-encoded in UTF-8 with spaces as underscores.
        serve(Map.of("/?q=", "{\"AbstractText\":\"\",\"RelatedTopics\":[]}",
                "/w/api.php", "{\"query\":{\"search\":[{\"title\":\"São Paulo\"}]}}",
                "/api/rest_v1/page/summary/S%C3%A3o_Paulo", "{\"title\":\"São Paulo\",\"extract\":\"São Paulo é um município.\"}"));
        MikeOnlineResearchClient research = new MikeOnlineResearchClient(RuntimeEnvironment.getApplication());
        // The query "sao paulo" has no accent; the accented form comes from Wikipedia's title.
        MikeOnlineResearchClient.Result result = research.search("cidade de sao paulo").get(10, TimeUnit.SECONDS);
        assertTrue(result.error, result.ok);
        assertEquals("São Paulo é um município.", result.answer);
        // The summary JSON carries no URL, so the source address is built from the title.
        assertEquals("https://pt.wikipedia.org/wiki/S%C3%A3o_Paulo", result.sourceUrl);
        research.close();
    }
}
