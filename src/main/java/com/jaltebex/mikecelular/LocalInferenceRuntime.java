package com.jaltebex.mikecelular;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** On-device inference engine seen by the app; LlamaCppRuntimeAdapter implements it. */
public interface LocalInferenceRuntime {
    RuntimeCapabilities capabilities();
    CompletableFuture<LoadResult> load(ModelDescriptor model);
    CompletableFuture<GenerationResult> generate(GenerationRequest request, Consumer<String> onToken);
    void cancel(String requestId);
    void unload();

    final class RuntimeCapabilities {
        public final String backend;
        public final boolean streaming;
        public final boolean cancellable;
        public RuntimeCapabilities(String backend, boolean streaming, boolean cancellable) {
            this.backend = backend; this.streaming = streaming; this.cancellable = cancellable;
        }
    }

    /** id is the model file's path. */
    final class ModelDescriptor {
        public final String id;
        public final long estimatedBytes;
        public final String sha256;
        public ModelDescriptor(String id, long estimatedBytes, String sha256) {
            this.id = id; this.estimatedBytes = estimatedBytes; this.sha256 = sha256;
        }
    }

    final class LoadResult {
        public final boolean ok;
        public final String error;
        public LoadResult(boolean ok, String error) { this.ok = ok; this.error = error; }
    }

    final class GenerationRequest {
        public final String requestId;
        public final String prompt;
        public final int maxTokens;
        public GenerationRequest(String requestId, String prompt, int maxTokens) {
            this.requestId = requestId; this.prompt = prompt; this.maxTokens = maxTokens;
        }
    }

    final class GenerationResult {
        public final boolean ok;
        public final String error;
        public final long elapsedMs;
        public final int tokens;
        public GenerationResult(boolean ok, String error, long elapsedMs, int tokens) {
            this.ok = ok; this.error = error; this.elapsedMs = elapsedMs; this.tokens = tokens;
        }
    }
}
