/*
 * Puts the native inference engine behind the LocalInferenceRuntime interface, answering load and
 * generate with CompletableFutures. Both submit their work to one background thread. Loading
 * checks runtime eligibility, exact file size and an optional SHA-256 before obtaining the engine
 * and starting the model load. Generation streams tokens from the engine's Flow to a callback. A
 * single active request is tracked through activeRequestId and activeFuture, claimed in generate
 * and released in clearRequest under the object lock. cancel and unload discard the engine, so
 * load must run again before the next generate. Kotlin suspend calls are driven from Java through
 * UnitContinuation, which routes resumption to a success or failure callback.
 */
package com.jaltebex.mikecelular;

import android.content.Context;

import com.arm.aichat.AiChat;
import com.arm.aichat.InferenceEngine;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

/** Adapter isolado entre o motor llama.cpp e o resto do app. */
public final class LlamaCppRuntimeAdapter implements LocalInferenceRuntime {
    private final Context context;
    /**
     * One thread orders the start of load and generate tasks; a suspended loadModel or collect may
     * finish later through its continuation, so completion order is not guaranteed by the queue.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final LocalRuntimeCapability.Result capability;
    /**
     * Volatile because it is written on the executor thread and by cancel or unload on caller
     * threads.
     */
    private volatile InferenceEngine engine;
    private volatile String activeRequestId;
    private volatile CompletableFuture<GenerationResult> activeFuture;
    /**
     * Reset by each accepted generate and set by cancel and unload; emit polls it once per token.
     */
    private volatile boolean cancellationRequested;

    public LlamaCppRuntimeAdapter(Context appContext) {
        // Keeps the application context so the adapter does not hold on to a shorter-lived
        // component context.
        this.context = appContext.getApplicationContext();
        this.capability = LocalRuntimeCapability.detect(this.context);
        MikeDiagnosticsLog.info(this.context, "local_runtime", "created",
                "eligible=" + capability.runtimeEligible + ",reason=" + capability.reason);
    }

    @Override public RuntimeCapabilities capabilities() {
        return new RuntimeCapabilities("llama.cpp/CPU", true, true);
    }

    @Override public CompletableFuture<LoadResult> load(ModelDescriptor model) {
        CompletableFuture<LoadResult> future = new CompletableFuture<>();
        executor.execute(() -> {
            // Checked inside the task, so even a blocked load completes its future asynchronously.
            if (!capability.runtimeEligible) {
                MikeDiagnosticsLog.warn(context, "local_runtime", "load_blocked",
                        "reason=" + capability.reason);
                future.complete(new LoadResult(false, capability.reason));
                return;
            }
            // The descriptor's id is treated as the model file path.
            File file = new File(model.id);
            // The length must equal estimatedBytes exactly, so a partial download is rejected; the
            // log reports 0 bytes when the path is not a regular file.
            if (!file.isFile() || file.length() != model.estimatedBytes) {
                MikeDiagnosticsLog.warn(context, "local_runtime", "load_rejected",
                        "reason=size_or_file,bytes=" + (file.isFile() ? file.length() : 0));
                future.complete(new LoadResult(false, "modelo GGUF ausente ou incompleto"));
                return;
            }
            // A null or blank expected hash skips verification. Comparison ignores case because
            // sha256() yields uppercase hex. A hashing error returns an empty string, which never
            // matches a non-blank expected value, so the load is rejected.
            if (model.sha256 != null && !model.sha256.trim().isEmpty()
                    && !model.sha256.equalsIgnoreCase(sha256(file))) {
                MikeDiagnosticsLog.warn(context, "local_runtime", "load_rejected", "reason=sha_mismatch");
                future.complete(new LoadResult(false, "SHA-256 do modelo não confere; carga bloqueada"));
                return;
            }
            try {
                MikeDiagnosticsLog.info(context, "local_runtime", "load_started",
                        "bytes=" + file.length());
                engine = AiChat.INSTANCE.getInferenceEngine(context);
                engine.loadModel(file.getAbsolutePath(),
                        new UnitContinuation(
                                () -> {
                                    MikeDiagnosticsLog.info(context, "local_runtime", "load_success",
                                            "bytes=" + file.length());
                                    future.complete(new LoadResult(true, null));
                                },
                                message -> {
                                    MikeDiagnosticsLog.warn(context, "local_runtime", "load_failed",
                                            "error=" + message);
                                    // Clearing the engine after a failed load makes a later
                                    // generate report that no model is loaded.
                                    engine = null;
                                    future.complete(new LoadResult(false, message));
                                }));
            } catch (Throwable error) {
                MikeDiagnosticsLog.error(context, "local_runtime", "load_exception",
                        "native_engine_error", error);
                engine = null;
                future.complete(new LoadResult(false, safeMessage(error)));
            }
        });
        return future;
    }

    @Override public CompletableFuture<GenerationResult> generate(GenerationRequest request,
                                                                   Consumer<String> onToken) {
        CompletableFuture<GenerationResult> future = new CompletableFuture<>();
        // Rejected before the slot is touched, so a malformed request never displaces an active
        // one.
        if (request == null || request.requestId == null || request.requestId.trim().isEmpty()) {
            future.complete(new GenerationResult(false, "requestId ausente", 0, 0));
            return future;
        }
        // Checking and claiming the slot under the lock keeps two concurrent callers from both
        // claiming it; the loser gets an immediate failure.
        synchronized (this) {
            if (activeFuture != null && !activeFuture.isDone()) {
                future.complete(new GenerationResult(false,
                        "outra geração local já está em andamento", 0, 0));
                return future;
            }
            activeRequestId = request.requestId;
            activeFuture = future;
            cancellationRequested = false;
        }
        executor.execute(() -> {
            // Reads the engine once, so a concurrent unload nulling the field does not change the
            // engine this run uses.
            InferenceEngine current = engine;
            if (current == null) {
                MikeDiagnosticsLog.warn(context, "local_runtime", "generate_blocked",
                        "reason=engine_not_loaded");
                future.complete(new GenerationResult(false, "runtime/modelo não carregado", 0, 0));
                clearRequest(request.requestId);
                return;
            }
            long start = System.currentTimeMillis();
            MikeDiagnosticsLog.info(context, "local_runtime", "generate_started",
                    "request_chars=" + (request.prompt == null ? 0 : request.prompt.length())
                    + ",max_tokens=" + request.maxTokens);
            Object outcome = null;
            try {
                Flow<String> flow = current.sendUserPrompt(request.prompt, request.maxTokens);
                // One-element array because the anonymous collector cannot reassign a captured
                // local.
                int[] passed = {0};
                // collect is a suspend call; it returns COROUTINE_SUSPENDED when it will finish
                // later through the continuation, or a result when it ran to completion.
                outcome = flow.collect(new FlowCollector<String>() {
                    private long firstToken;
                    @Override public Object emit(String token,
                                                 Continuation<? super Unit> continuation) {
                        // Throwing here aborts the Flow; this happens once cancel or unload has
                        // set the flag, or once another request owns the slot.
                        if (cancellationRequested || !request.requestId.equals(activeRequestId)) {
                            throw new CancellationException("geração cancelada");
                        }
                        if (firstToken == 0) firstToken = System.currentTimeMillis();
                        if (onToken != null) onToken.accept(token);
                        passed[0]++;
                        return Unit.INSTANCE;
                    }
                }, new UnitContinuation(
                        () -> {
                            // Elapsed time is at least 1 ms; the token count is the number of tokens
                            // passed on.
                            long elapsed = Math.max(1L, System.currentTimeMillis() - start);
                            future.complete(new GenerationResult(true, null, elapsed, passed[0]));
                            clearRequest(request.requestId);
                        },
                        message -> {
                            MikeDiagnosticsLog.warn(context, "local_runtime", "generate_failed",
                                    "error=" + message);
                            future.complete(new GenerationResult(false, message, 0, 0));
                            clearRequest(request.requestId);
                        }));
            } catch (Throwable error) {
                MikeDiagnosticsLog.error(context, "local_runtime", "generate_exception",
                        "native_generation_error", error);
                // The message is "cancelada" when the flag was set, even if the thrown error came
                // from the native side.
                future.complete(new GenerationResult(false,
                        cancellationRequested ? "cancelada" : safeMessage(error), 0, 0));
            } finally {
                // Clears state only if this request still owns the slot, leaving a newer request
                // untouched. A suspended collect keeps the slot until its continuation ends it.
                if (outcome != IntrinsicsKt.getCOROUTINE_SUSPENDED()) clearRequest(request.requestId);
            }
        });
        return future;
    }

    /**
     * Discards the engine, so a new load is required afterwards. Completing the pending future
     * first-wins, so any later completion from the running task is ignored.
     */
    @Override public void cancel(String requestId) {
        // A null or non-matching id is ignored, so a stale caller cannot cancel a newer request.
        if (requestId == null || !requestId.equals(activeRequestId)) return;
        cancellationRequested = true;
        MikeDiagnosticsLog.info(context, "local_runtime", "cancel_requested", "request_id_present=true");
        CompletableFuture<GenerationResult> pending = activeFuture;
        InferenceEngine current = engine;
        if (current != null) {
            try { current.cleanUp(); } catch (Throwable ignored) {}
            engine = null;
        }
        if (pending != null) pending.complete(new GenerationResult(false, "cancelada", 0, 0));
    }

    /**
     * Sets the flag so an in-flight collection stops at its next token. The active future and slot
     * are left for the generation task to complete and release.
     */
    @Override public void unload() {
        cancellationRequested = true;
        InferenceEngine current = engine;
        engine = null;
        if (current != null) {
            try { current.cleanUp(); } catch (Throwable ignored) {}
        }
    }

    /**
     * After shutdownNow the executor rejects new tasks, so load and generate cannot be used again
     * on this instance.
     */
    public void close() {
        unload();
        executor.shutdownNow();
    }

    /**
     * Uses the same lock as the claim in generate, and releases the slot only when this id still
     * owns it.
     */
    private synchronized void clearRequest(String requestId) {
        if (requestId != null && requestId.equals(activeRequestId)) {
            activeRequestId = null;
            activeFuture = null;
        }
    }

    /**
     * Falls back to the exception's simple class name so a result never carries a null message.
     */
    private static String safeMessage(Throwable error) {
        String message = error.getMessage();
        return message == null ? error.getClass().getSimpleName() : message;
    }

    /**
     * Streams the file in 64 KiB chunks into a digest and returns 64 uppercase hex characters; any
     * exception yields an empty string.
     */
    private static String sha256(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder(64);
            // %02X renders a negative byte as its unsigned value, so -1 becomes "FF" and every
            // byte takes exactly two characters.
            for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02X", value));
            return hex.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Continuation that turns a Kotlin Result into one of two callbacks.
     */
    private static final class UnitContinuation implements Continuation<Unit> {
        private final Runnable success;
        private final Consumer<String> failure;

        UnitContinuation(Runnable success, Consumer<String> failure) {
            this.success = success;
            this.failure = failure;
        }

        /**
         * An empty context carries no dispatcher, so the callbacks run on whatever thread the
         * engine resumes with.
         */
        @Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
        @Override public void resumeWith(Object result) {
            try {
                // Rethrows a failed Result so it reaches the failure callback. An exception thrown
                // by the success callback is also routed to failure.
                ResultKt.throwOnFailure(result);
                success.run();
            } catch (Throwable error) {
                failure.accept(safeMessage(error));
            }
        }
    }
}
