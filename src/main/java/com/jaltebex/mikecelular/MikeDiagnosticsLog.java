/*
 * Keeps a technical log as text files in the app's private files directory, and lets the user
 * list, summarize, export and delete those files. init stores the application context, chains a
 * handler for uncaught exceptions and writes a startup line. Every info, warn and error call goes
 * through write, which masks secrets, builds one line separated by pipes, and then, under one
 * shared lock, picks the current file, appends to it and prunes old files. Files roll over by size
 * within a day and are capped by count overall. Failures while touching the files are swallowed,
 * so logging does not throw into the caller.
 */
package com.jaltebex.mikecelular;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/** Registo técnico local no armazenamento privado; segredos e parâmetros de URL são mascarados antes da escrita. */
public final class MikeDiagnosticsLog {
    private static final String PREFIX = "mike-diagnostics-";
    private static final String SUFFIX = ".log";
    /**
     * 512 KiB is 524,288 bytes. A file at or above this size is not chosen for new entries, but
     * the check runs before appending, so the last entry can carry a file past the limit.
     */
    private static final long MAX_FILE_BYTES = 512L * 1024L;
    /**
     * rotate enforces this after each write by deleting any files beyond the four most recently
     * modified.
     */
    private static final int MAX_FILES = 4;
    /**
     * Caps each sanitized text at 1,600 characters plus an ellipsis, and also stops stack
     * collection once the stack text passes this length.
     */
    private static final int MAX_DETAIL_CHARS = 1_600;
    /**
     * Serializes installing the handler, choosing the file, appending, rotating and clearing, so
     * two threads cannot interleave these steps.
     */
    private static final Object LOCK = new Object();
    /**
     * Set by init. It is used when a caller passes a null context and by the crash handler, so an
     * entry logged before init with a null context is dropped.
     */
    private static volatile Context application;
    private static volatile boolean crashHandlerInstalled;

    private MikeDiagnosticsLog() {}

    /**
     * A null context leaves everything untouched. A second call replaces the stored context and
     * logs another startup line, but the flag stops it from installing a second handler.
     */
    public static void init(Context context) {
        if (context == null) return;
        application = context.getApplicationContext();
        installCrashHandler();
        info(application, "diagnostics", "startup", runtimeSummary());
    }

    private static void installCrashHandler() {
        synchronized (LOCK) {
            if (crashHandlerInstalled) return;
            // The previous handler is captured so that the finally block always hands the crash on
            // to it, even if logging throws, and the usual crash handling still happens.
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                try {
                    error(application, "crash", "uncaught_exception",
                            "thread=" + (thread == null ? "-" : thread.getName()), throwable);
                } finally {
                    if (previous != null) previous.uncaughtException(thread, throwable);
                }
            });
            crashHandlerInstalled = true;
        }
    }

    public static void info(Context context, String component, String event, String detail) {
        write(context, "INFO", component, event, detail, null);
    }

    public static void warn(Context context, String component, String event, String detail) {
        write(context, "WARN", component, event, detail, null);
    }

    public static void error(Context context, String component, String event, String detail,
                             Throwable error) {
        write(context, "ERROR", component, event, detail, error);
    }

    /**
     * Overload for code that has no Context. Before init has run, application is null and write
     * drops the entry.
     */
    public static void error(String component, String event, String detail, Throwable error) {
        write(application, "ERROR", component, event, detail, error);
    }

    public static File[] files(Context context) {
        File directory = directory(context);
        // listFiles returns null when the directory is missing or unreadable; that case becomes an
        // empty array so callers can always iterate.
        File[] result = directory == null ? new File[0] : directory.listFiles((dir, name) ->
                name.startsWith(PREFIX) && name.endsWith(SUFFIX));
        if (result == null) return new File[0];
        // Names embed yyyyMMdd, so name order is day order. Within one day, the stamped overflow
        // files sort before the plain daily file because '-' precedes '.'.
        Arrays.sort(result, Comparator.comparing(File::getName));
        return result;
    }

    public static String status(Context context) {
        File[] files = files(context);
        long bytes = 0L;
        for (File file : files) bytes += file.length();
        return files.length + " arquivo(s), " + bytes + " bytes; somente armazenamento privado do app.";
    }

    public static void export(Context context, Uri destination) throws IOException {
        if (context == null || destination == null) throw new IOException("destino de diagnóstico ausente");
        File[] files = files(context);
        // Try-with-resources skips closing a null resource. When the resolver yields no stream,
        // the writer stays null and the check below turns that into an IOException.
        try (OutputStream output = context.getContentResolver().openOutputStream(destination);
             BufferedWriter writer = output == null ? null : new BufferedWriter(
                     new OutputStreamWriter(output, StandardCharsets.UTF_8))) {
            if (writer == null) throw new IOException("não foi possível abrir o destino");
            writer.write("Mike Diagnostics Export\n");
            writer.write("Exportado em: " + now() + "\n");
            writer.write("Política: conteúdo de usuário, notificações e segredos são removidos antes do registro.\n\n");
            for (File file : files) {
                writer.write("===== " + file.getName() + " =====\n");
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                    // Each file is copied line by line under its banner, in the name order that
                    // files returns.
                    String line; while ((line = reader.readLine()) != null) { writer.write(line); writer.write('\n'); }
                }
            }
        }
    }

    /**
     * Deleting under the lock keeps a write from landing halfway. The info call afterwards runs
     * outside the lock and creates a fresh file, so right after clearing there is one file,
     * holding the "cleared" line.
     */
    public static void clear(Context context) {
        synchronized (LOCK) {
            for (File file : files(context)) {
                try { file.delete(); } catch (Exception ignored) {}
            }
        }
        info(context, "diagnostics", "cleared", "logs apagados pelo usuário");
    }

    private static void write(Context context, String level, String component, String event,
                              String detail, Throwable error) {
        // The application context of the given context is preferred; the stored one is the
        // fallback when none is passed.
        Context target = context == null ? application : context.getApplicationContext();
        if (target == null) return;
        String safeDetail = sanitize(detail);
        // The detail and the stack are sanitized separately, each capped at 1,600 characters, so
        // an entry with an exception can hold about twice that much text.
        if (error != null) safeDetail = safeDetail + " exception=" + sanitize(stack(error));
        // The line layout is "time | LEVEL | component | event | detail". safe turns missing
        // values in the three named fields into "-" and any '|' in them into '/'.
        String entry = now() + " | " + safe(level) + " | " + safe(component) + " | "
                + safe(event) + " | " + safeDetail;
        synchronized (LOCK) {
            try {
                File directory = directory(target);
                // Checking exists first matters because mkdirs returns false for a directory that
                // already exists.
                if (directory == null || (!directory.exists() && !directory.mkdirs())) return;
                File file = activeFile(directory);
                try (FileOutputStream output = new FileOutputStream(file, true);
                     OutputStreamWriter writer = new OutputStreamWriter(output, StandardCharsets.UTF_8)) {
                    writer.write(entry); writer.write('\n'); writer.flush();
                }
                // Rotation runs after the append, so a file created by this call counts toward the
                // limit and the oldest surplus file goes at once.
                rotate(directory);
            } catch (Exception ignored) {
                // falhas de escrita do diagnóstico são ignoradas
            }
        }
    }

    private static File directory(Context context) {
        return context == null ? null : new File(context.getFilesDir(), "diagnostics");
    }

    private static File activeFile(File directory) {
        // Locale.ROOT keeps the digits ASCII in any device language, so names match and sort the
        // same way.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
        File candidate = new File(directory, PREFIX + day + SUFFIX);
        // Once the daily file is full, writes go to the day's newest stamped file until it is full
        // too; only then is a new stamp picked.
        if (candidate.exists() && candidate.length() >= MAX_FILE_BYTES) {
            // The HHmmss stamp makes name order chronological within a day, so after sorting the
            // last element is the newest overflow file.
            File[] stamped = directory.listFiles((dir, name) -> name.startsWith(PREFIX + day + "-") && name.endsWith(SUFFIX));
            if (stamped != null && stamped.length > 0) {
                Arrays.sort(stamped, Comparator.comparing(File::getName));
                candidate = stamped[stamped.length - 1];
            }
        }
        // Example: the daily file holds 524,288 bytes and no stamped file exists, so the candidate
        // is still the full daily file; this check then names a new file stamped with the current
        // time to the second.
        if (candidate.exists() && candidate.length() >= MAX_FILE_BYTES) {
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
            candidate = new File(directory, PREFIX + stamp + SUFFIX);
        }
        return candidate;
    }

    private static void rotate(File directory) {
        File[] files = directory.listFiles((dir, name) -> name.startsWith(PREFIX) && name.endsWith(SUFFIX));
        if (files == null || files.length <= MAX_FILES) return;
        // Sorted newest first by modification time, so indices from four upward are the oldest
        // files.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        for (int i = MAX_FILES; i < files.length; i++) {
            try { files[i].delete(); } catch (Exception ignored) {}
        }
    }

    private static String runtimeSummary() {
        return "sdk=" + Build.VERSION.SDK_INT + ",release=" + safe(Build.VERSION.RELEASE)
                + ",abis=" + safe(Build.SUPPORTED_ABIS.length == 0 ? "" : Build.SUPPORTED_ABIS[0]);
    }

    /**
     * Records only the simple class name and the frames; the message and the cause are left out.
     * Frames are joined with a literal backslash-n text rather than a newline, so the entry stays
     * on one line. The length is checked before each append, so the result can pass 1,600
     * characters by one frame, and sanitize then trims it.
     */
    private static String stack(Throwable error) {
        if (error == null) return "";
        StringBuilder builder = new StringBuilder(error.getClass().getSimpleName());
        for (StackTraceElement element : error.getStackTrace()) {
            if (builder.length() > MAX_DETAIL_CHARS) break;
            builder.append("\\n at ").append(element.toString());
        }
        return builder.toString();
    }

    public static String sanitize(String value) {
        if (value == null) return "";
        // Turning line breaks into spaces keeps each log entry on exactly one line.
        String safe = value.replace('\r', ' ').replace('\n', ' ');
        // Example: "token: abc123; x" becomes "token=[REDACTED]; x"; the value ends at a comma,
        // semicolon or space, and a Bearer or Basic scheme word before it is masked with it.
        safe = safe.replaceAll("(?i)(authorization|bearer|token|password|secret|api[_-]?key|private[_-]?key)\\s*[:=]\\s*(?:(?:bearer|basic)\\s+)?[^,; ]+",
                "$1=[REDACTED]");
        safe = safe.replaceAll("(?i)(https?://[^ ?]+)\\?[^ ]*", "$1?[REDACTED_QUERY]");
        return safe.length() > MAX_DETAIL_CHARS ? safe.substring(0, MAX_DETAIL_CHARS) + "…" : safe;
    }

    private static String safe(String value) { return value == null || value.isEmpty() ? "-" : value.replace('|', '/'); }
    /**
     * A new SimpleDateFormat is built per call because instances are not thread-safe. The pattern
     * gives milliseconds and a numeric zone offset.
     */
    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT).format(new Date());
    }
}
