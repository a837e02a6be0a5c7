/*
 * Downloads, imports and checks one local model file kept in app-private storage under
 * "mike-models", and reports each outcome through a CompletableFuture of Result. Download, import
 * and verifyAsync all run on one single-thread executor, so they run one at a time in call order
 * and never write the shared ".part" file at the same time. Download and import both stream into
 * that ".part" file. They accept it only when its byte count equals the catalog size and its
 * SHA-256 matches, then move it to the final file name by renaming.
 */
package com.jaltebex.mikecelular;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LocalModelManager {
    /**
     * These constants always describe QWEN_05B, even when an instance is built for another catalog
     * model.
     */
    public static final String MODEL_ID = LocalModelCatalog.QWEN_05B.id;
    public static final String MODEL_URL = LocalModelCatalog.QWEN_05B.url;
    public static final String MODEL_SHA256 = LocalModelCatalog.QWEN_05B.sha256;
    public static final long MODEL_SIZE = LocalModelCatalog.QWEN_05B.sizeBytes;

    public interface ProgressListener { void onProgress(long downloaded, long total); }
    /**
     * Either ok=true with the activated file, or ok=false with a null file and an error text that
     * falls back to the exception's simple class name when the exception has no message.
     */
    public static final class Result { public final boolean ok; public final File file; public final String error;
        Result(boolean ok, File f, String e) { this.ok = ok; file = f; error = e; } }

    private final Context context;
    private final File modelsDir;
    private final LocalModelCatalog.Model model;
    /**
     * One worker thread runs every background job of this instance, in the order the calls were
     * made.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public LocalModelManager(Context context) { this(context, LocalModelCatalog.QWEN_05B); }

    public LocalModelManager(Context context, LocalModelCatalog.Model model) {
        // The application context is kept instead of the one passed in, and its files directory is
        // the root of modelsDir.
        this.context = context.getApplicationContext();
        this.model = model == null ? LocalModelCatalog.QWEN_05B : model;
        modelsDir = new File(this.context.getFilesDir(), "mike-models");
    }

    public File modelFile() { return new File(modelsDir, model.fileName()); }
    /**
     * Only a cheap size check: a file of the right length but wrong content still passes, so
     * isVerified is needed before trusting the file.
     */
    public boolean hasCandidateFile() {
        File f = modelFile();
        return f.isFile() && f.length() == model.sizeBytes;
    }

    /**
     * Hashing reads the whole file, so the check runs on the executor and waits behind any
     * download or import already queued.
     */
    public CompletableFuture<Boolean> verifyAsync() {
        MikeDiagnosticsLog.info(context, "local_model", "verify_started", "model=" + model.id + ",bytes=" + model.sizeBytes);
        return CompletableFuture.supplyAsync(() -> {
            boolean ok = isVerified();
            MikeDiagnosticsLog.info(context, "local_model", ok ? "verify_success" : "verify_failed", "model=" + model.id);
            return ok;
        }, executor);
    }

    public boolean isVerified() {
        File f = modelFile();
        return f.isFile() && f.length() == model.sizeBytes && model.sha256.equalsIgnoreCase(sha256(f));
    }

    public CompletableFuture<Result> download(ProgressListener listener) {
        CompletableFuture<Result> future = new CompletableFuture<>();
        executor.execute(() -> {
            HttpURLConnection connection = null; BufferedInputStream input = null; BufferedOutputStream output = null;
            // Import uses the same name, so a partial download and an import share one staging
            // file.
            File part = new File(modelsDir, model.fileName() + ".part");
            try {
                try {
                    MikeDiagnosticsLog.info(context, "local_model", "download_started", "model=" + model.id + ",expected_bytes=" + model.sizeBytes);
                    if (!modelsDir.exists() && !modelsDir.mkdirs()) throw new Exception("não foi possível criar armazenamento privado");
                    // Resume point: an existing partial file of, say, 100 bytes leads to a
                    // "bytes=100-" Range request. A file already at or above the expected size is
                    // deleted and the download starts from zero.
                    long existing = part.isFile() ? part.length() : 0L;
                    if (existing >= model.sizeBytes) {
                        if (!part.delete()) throw new Exception("não foi possível reiniciar download incompleto");
                        existing = 0L;
                    }
                    connection = (HttpURLConnection) new URL(model.url).openConnection();
                    connection.setInstanceFollowRedirects(true);
                    connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000);
                    connection.setRequestProperty("User-Agent", "Mike-Mobile/1 local-model-installer");
                    if (existing > 0) connection.setRequestProperty("Range", "bytes=" + existing + "-");
                    int http = connection.getResponseCode();
                    MikeDiagnosticsLog.info(context, "local_model", "download_response", "model=" + model.id + ",http=" + http + ",resumed=" + (existing > 0));
                    if (http < 200 || http >= 300) throw new Exception("download HTTP " + http);
                    // Appending happens only when the server honours the range with 206. A plain
                    // 200 on a resumed attempt means the full body is coming, so the old partial
                    // file is deleted and written again from the start.
                    boolean append = existing > 0 && http == 206;
                    long completed = append ? existing : 0L;
                    if (existing > 0 && !append && part.exists() && !part.delete()) throw new Exception("não foi possível reiniciar download");
                    long length = connection.getContentLengthLong();
                    // Progress total: with 100 bytes kept, a 206 response and a Content-Length of
                    // 400, the total is 500. On a full response it is the Content-Length, and when
                    // the server sends none (-1) it falls back to the catalog size.
                    long total = append && length > 0 ? existing + length : (length > 0 ? length : model.sizeBytes);
                    input = new BufferedInputStream(connection.getInputStream());
                    output = new BufferedOutputStream(new FileOutputStream(part, append));
                    byte[] buffer = new byte[65_536]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read); completed += read;
                        // The listener is called on the executor thread after every buffer write,
                        // and completed includes the resumed bytes.
                        if (listener != null) listener.onProgress(completed, total);
                    }
                    // The streams are closed and set to null before hashing, so the data is
                    // flushed to disk and the finally block does not close them a second time.
                    output.close(); output = null; input.close(); input = null;
                    connection.disconnect(); connection = null;
                    // A failed check throws. If the part file has reached full size with the wrong
                    // content, the catch then removes it, so the next attempt starts over instead
                    // of resuming.
                    if (completed != model.sizeBytes || !model.sha256.equalsIgnoreCase(sha256(part)))
                        throw new Exception("hash/tamanho do modelo não confere");
                    File target = modelFile();
                    if (target.exists() && !target.delete()) throw new Exception("não foi possível substituir modelo antigo");
                    if (!part.renameTo(target)) throw new Exception("não foi possível ativar modelo verificado");
                    MikeDiagnosticsLog.info(context, "local_model", "download_success", "model=" + model.id + ",bytes=" + completed);
                    future.complete(new Result(true, target, null));
                } finally {
                    // Runs on success and on failure, and close errors are swallowed so they
                    // cannot replace the original exception on its way to the catch.
                    try { if (output != null) output.close(); } catch (Exception ignored) {}
                    try { if (input != null) input.close(); } catch (Exception ignored) {}
                    if (connection != null) connection.disconnect();
                }
            } catch (Throwable t) {
                // Keep a partial file so the next attempt can resume; delete only oversized data.
                if (part.exists() && part.length() >= model.sizeBytes) part.delete();
                MikeDiagnosticsLog.error(context, "local_model", "download_failed", "model=" + model.id + ",part_bytes=" + (part.exists() ? part.length() : 0), t);
                // Every outcome completes the future normally, so callers read Result.ok and do
                // not need to handle an exceptional completion.
                future.complete(new Result(false, null, t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage()));
            }
        });
        return future;
    }

    /**
     * Copies a user-chosen content URI into the staging file and applies the same size and hash
     * checks as download, but never resumes a copy.
     */
    public CompletableFuture<Result> importModel(Uri source, ProgressListener listener) {
        CompletableFuture<Result> future = new CompletableFuture<>();
        executor.execute(() -> {
            File part = new File(modelsDir, model.fileName() + ".part");
            try {
                MikeDiagnosticsLog.info(context, "local_model", "import_started", "model=" + model.id);
                if (source == null) throw new Exception("arquivo de modelo ausente");
                if (!modelsDir.exists() && !modelsDir.mkdirs()) throw new Exception("não foi possível criar armazenamento privado");
                long total = model.sizeBytes;
                try (AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(source, "r")) {
                    // The descriptor is opened only to size the progress total. If opening fails
                    // or it reports no length, total stays at the catalog size.
                    if (descriptor != null && descriptor.getLength() > 0) total = descriptor.getLength();
                } catch (Exception ignored) {}
                long completed = 0;
                ContentResolver resolver = context.getContentResolver();
                InputStream raw = resolver.openInputStream(source);
                if (raw == null) throw new Exception("não foi possível abrir o arquivo selecionado");
                try (BufferedInputStream input = new BufferedInputStream(raw);
                        BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(part, false))) {
                    byte[] buffer = new byte[65_536]; int read;
                    while ((read = input.read(buffer)) != -1) { output.write(buffer, 0, read); completed += read; if (listener != null) listener.onProgress(completed, total); }
                }
                if (completed != model.sizeBytes || !model.sha256.equalsIgnoreCase(sha256(part))) throw new Exception("hash/tamanho do modelo não confere");
                File target = modelFile();
                if (target.exists() && !target.delete()) throw new Exception("não foi possível substituir modelo antigo");
                if (!part.renameTo(target)) throw new Exception("não foi possível ativar modelo verificado");
                MikeDiagnosticsLog.info(context, "local_model", "import_success", "model=" + model.id + ",bytes=" + completed);
                future.complete(new Result(true, target, null));
            } catch (Throwable t) { if (part.exists()) part.delete(); MikeDiagnosticsLog.error(context, "local_model", "import_failed", "model=" + model.id, t); future.complete(new Result(false, null, t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage())); }
        });
        return future;
    }

    /**
     * shutdownNow interrupts the running job and drops queued ones; dropped jobs never run, so
     * their futures never complete.
     */
    public void close() { executor.shutdownNow(); }

    /**
     * Returns the digest as 64 uppercase hex characters, and callers compare it with
     * equalsIgnoreCase, so the catalog value may use either case. Any read error returns an empty
     * string instead of throwing.
     */
    private static String sha256(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
                byte[] buffer = new byte[65_536]; int read;
                while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            StringBuilder out = new StringBuilder(64);
            // "%02X" keeps leading zeros, so byte 0x0A becomes "0A", and Locale.ROOT keeps the
            // digits ASCII whatever the device locale.
            for (byte b : digest.digest()) out.append(String.format(Locale.ROOT, "%02X", b));
            return out.toString();
        } catch (Exception ignored) { return ""; }
    }
}
