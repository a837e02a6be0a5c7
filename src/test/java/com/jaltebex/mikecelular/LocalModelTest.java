/*
 * Tests the local model path: LocalModelManager downloads a GGUF file (resuming over HTTP Range)
 * or imports one, then checks its SHA-256 and size; LlamaCppRuntimeAdapter loads the file and
 * streams tokens; and MainActivity wires its ask and stop buttons to that adapter. A loopback
 * HttpServer serves a short fixed byte array as the model. The adapter's eligibility depends on
 * Build.SUPPORTED_ABIS, which tests set to arm64 and tearDown restores. Generated text here is the
 * prompt's own words cut to a token budget, so every expectation is built from the prompt and that
 * budget.
 */
package com.jaltebex.mikecelular;

import static com.jaltebex.mikecelular.MainActivityTest.click;
import static com.jaltebex.mikecelular.MainActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocalModelTest {
    /**
     * Begins with the four bytes GGUF, the magic of that file format; its length serves as the
     * catalog size and its SHA-256 as the expected hash.
     */
    private static final byte[] GGUF = "GGUF modelo de teste da Mike com alguns bytes".getBytes(StandardCharsets.US_ASCII);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Saved before any test overwrites the static field, so tearDown can put it back; without
     * this, arm64 would carry over into later tests in the same JVM.
     */
    private final String[] abis = Build.SUPPORTED_ABIS;
    private HttpServer server;

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
        // Only tests that called serve have a server; stopping it frees the port.
        if (server != null) server.stop(0);
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte, giving 64 characters for a SHA-256 digest.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format(Locale.ROOT, "%02x", b));
        return hex.toString();
    }

    private LocalModelCatalog.Model model(String url, String sha) {
        // A light-tier entry whose size is exactly GGUF.length and whose hash is the given one,
        // matching what the manager verifies after a download or import.
        return new LocalModelCatalog.Model("mike-teste", "Teste", "teste", LocalModelCatalog.Tier.LIGHT,
                GGUF.length, 0, url, sha, "MIT");
    }

    /** Serves GGUF, honouring a Range header with 206; records each Range asked for. */
    private String serve(List<String> ranges) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // Keeps only the digits, so "bytes=10-" gives 10; with no Range header, everything is
            // sent from byte 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""));
            // Sends 206 with the remaining length on a range request and 200 with the whole length
            // otherwise; for example, from=10 sends GGUF.length-10 bytes.
            exchange.sendResponseHeaders(range == null ? 200 : 206, GGUF.length - from);
            try (OutputStream body = exchange.getResponseBody()) { body.write(GGUF, from, GGUF.length - from); }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/modelo.gguf";
    }

    private static void arm64() {
        // A list holding only arm64-v8a, which the runtime capability check accepts;
        // ineligibleAbiBlocksTheLoadWithItsReason skips this call and is refused.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"arm64-v8a"});
    }

    private File ggufFile() throws Exception {
        // Written into the app's files directory under the model id; the adapter is then given
        // this path.
        File file = new File(app.getFilesDir(), "mike-teste.gguf");
        Files.write(file.toPath(), GGUF);
        return file;
    }

    @Test
    public void downloadResumesWithRangeAndRefusesAWrongHash() throws Exception {
        List<String> ranges = new ArrayList<>();
        String url = serve(ranges);
        LocalModelManager manager = new LocalModelManager(app, model(url, sha256(GGUF)));
        // The manager keeps an in-progress download beside the model file with a .part suffix;
        // placing the first 10 bytes there makes the download resume.
        File part = new File(manager.modelFile().getPath() + ".part");
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), Arrays.copyOf(GGUF, 10));
        // A null progress callback; the future completes off the test thread, and get bounds the
        // wait to ten seconds.
        LocalModelManager.Result result = manager.download(null).get(10, TimeUnit.SECONDS);
        assertTrue(result.error, result.ok);
        // Exactly one request was made, and it asked for the rest from byte 10, so the partial
        // file was reused rather than fetched again.
        assertEquals("[bytes=10-]", ranges.toString());
        // The final file is the .part bytes plus the served remainder, which together equal the
        // whole array.
        assertArrayEquals(GGUF, Files.readAllBytes(result.file.toPath()));

        // Same server and same bytes, but the expected hash is that of a one-byte zero array, so
        // verification must fail once the download ends.
        LocalModelManager wrong = new LocalModelManager(app, model(url, sha256(new byte[1])));
        result = wrong.download(null).get(10, TimeUnit.SECONDS);
        assertFalse(result.ok);
        assertEquals("hash/tamanho do modelo não confere", result.error);
    }

    @Test
    public void importCopiesAVerifiedFileFromAContentUri() throws Exception {
        Uri uri = Uri.parse("content://docs/modelo.gguf");
        // The content resolver supplies the bytes for this URI; the model's download URL plays no
        // part in an import.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(GGUF));
        LocalModelManager manager = new LocalModelManager(app, model("https://x/m", sha256(GGUF)));
        LocalModelManager.Result result = manager.importModel(uri, null).get(10, TimeUnit.SECONDS);
        assertTrue(result.error, result.ok);
        // isVerified reports that the copied file now matches the catalog entry.
        assertTrue(manager.isVerified());
    }

    @Test
    public void adapterLoadsAGgufFileAndCountsTheTokensItPassedOn() throws Exception {
        arm64();
        LlamaCppRuntimeAdapter adapter = new LlamaCppRuntimeAdapter(app);
        File file = ggufFile();
        // With an eligible ABI and the correct size and hash, the load must succeed.
        assertTrue(adapter.load(new LocalInferenceRuntime.ModelDescriptor(file.getPath(), GGUF.length, sha256(GGUF)))
                .get(10, TimeUnit.SECONDS).ok);
        StringBuilder streamed = new StringBuilder();
        LocalInferenceRuntime.GenerationResult result = adapter.generate(
                new LocalInferenceRuntime.GenerationRequest("r1", "um dois três quatro", 3), streamed::append)
                .get(10, TimeUnit.SECONDS);
        assertTrue(result.ok);
        assertEquals("um dois três", streamed.toString());
        assertEquals(3, result.tokens);
        adapter.close();
    }

    @Test
    public void cancelEndsAGeneration() throws Exception {
        arm64();
        LlamaCppRuntimeAdapter adapter = new LlamaCppRuntimeAdapter(app);
        File file = ggufFile();
        // The load result is not checked here; only the cancellation matters.
        adapter.load(new LocalInferenceRuntime.ModelDescriptor(file.getPath(), GGUF.length, null)).get(10, TimeUnit.SECONDS);
        // first signals that a token reached the callback; cancelled holds the worker inside that
        // callback until cancel has been issued, so the cancellation lands mid-generation at a
        // known point.
        CountDownLatch first = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        List<String> streamed = new ArrayList<>();
        java.util.concurrent.CompletableFuture<LocalInferenceRuntime.GenerationResult> running = adapter.generate(
                new LocalInferenceRuntime.GenerationRequest("r2", "um dois três", 10), token -> {
                    streamed.add(token);
                    first.countDown();
                    try { cancelled.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
                });
        assertTrue(first.await(10, TimeUnit.SECONDS));
        // Cancels by request id while the worker is blocked in the callback; releasing it
        // afterwards lets the worker see the cancel before it produces another token.
        adapter.cancel("r2");
        cancelled.countDown();
        LocalInferenceRuntime.GenerationResult result = running.get(10, TimeUnit.SECONDS);
        assertFalse(result.ok);
        assertEquals("cancelada", result.error);
        // Only the single token delivered before the cancel was streamed, out of a budget of 10.
        assertEquals(1, streamed.size());
        adapter.close();
    }

    @Test
    public void ineligibleAbiBlocksTheLoadWithItsReason() throws Exception {
        // No arm64() call here, so Robolectric's default ABI list applies and must be refused.
        LlamaCppRuntimeAdapter adapter = new LlamaCppRuntimeAdapter(app);
        LocalInferenceRuntime.LoadResult result = adapter.load(
                new LocalInferenceRuntime.ModelDescriptor(ggufFile().getPath(), GGUF.length, null)).get(10, TimeUnit.SECONDS);
        assertFalse(result.ok);
        // The error text is exactly the reason that LocalRuntimeCapability.detect gives for this
        // device.
        assertEquals(LocalRuntimeCapability.detect(app).reason, result.error);
        adapter.close();
    }

    /** MainActivity with the test model loaded and "me conte uma piada" typed. */
    private MainActivity loadedWithRequest() throws Exception {
        arm64();
        MainActivity activity = MainActivityTest.start(new Intent());
        // The load finishes in the background; waitFor idles the main looper until the status text
        // says the model is loaded.
        activity.load(new LocalInferenceRuntime.ModelDescriptor(ggufFile().getPath(), GGUF.length, sha256(GGUF)));
        waitFor(() -> "Modelo local carregado.".contentEquals(activity.modelStatus.getText()));
        activity.request.setText("me conte uma piada");
        return activity;
    }

    /** The words of the prompt that the stand-in engine streams back. */
    private static String[] promptWords() {
        // Routes the request through the agent registry to get the prompt actually sent to the
        // model, then splits it on whitespace into the words that come back.
        return MikeAgentRegistry.route("me conte uma piada").promptFor("me conte uma piada").trim().split("\\s+");
    }

    @Test
    public void askStreamsTheLoadedModelsTokens() throws Exception {
        MainActivity activity = loadedWithRequest();
        click(activity, "Perguntar");
        String[] words = promptWords();
        // The activity's budget comes from the device advisor, so the expected answer is the first
        // min(word count, budget) prompt words.
        int budget = DeviceCapabilityAdvisor.inspect(activity).tokenBudget;
        String expected = String.join(" ", Arrays.copyOf(words, Math.min(words.length, budget)));
        // Waits until the spoken text matches, then checks that the screen shows the same text.
        waitFor(() -> expected.equals(MainActivityTest.spoken()));
        assertEquals(expected, activity.answer.getText().toString());
    }

    @Test
    public void pararKeepsTheStreamedAnswerAndSpeaksNothing() throws Exception {
        MainActivity activity = loadedWithRequest();
        // Holding the main queue keeps the worker from posting a token or its end before Parar.
        synchronized (Looper.getMainLooper().getQueue()) {
            click(activity, "Perguntar");
            click(activity, "Parar");
        }
        // The sleep lets the worker thread run once the lock is released, and idling then delivers
        // whatever it posted.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        String words = String.join(" ", promptWords());
        // Any partial answer, including an empty one, must be a prefix of the prompt words, since
        // Parar can arrive before any token does.
        assertTrue(activity.answer.getText().toString(), words.startsWith(activity.answer.getText().toString()));
        // A stopped generation leaves the model needing a reload, as the status text states.
        assertEquals("Geração cancelada; carregue o modelo de novo.", activity.modelStatus.getText().toString());
        // Cancelling must not pass the partial answer to text-to-speech.
        assertNull(MainActivityTest.spoken());
    }
}
