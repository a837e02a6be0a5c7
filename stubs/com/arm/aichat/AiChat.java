/*
 * Stand-in for the llama.cpp Android binding (no registry serves it and no GGUF model can be had
 * here). It runs no model: loadModel accepts a readable file that starts with the GGUF magic bytes,
 * and a prompt streams back its own words, one token each, up to predictLength.
 */
package com.arm.aichat;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.flow.Flow;

public final class AiChat {
    public static final AiChat INSTANCE = new AiChat();

    private AiChat() {}

    public InferenceEngine getInferenceEngine(Context context) { return new Engine(); }

    private static final class Engine implements InferenceEngine {
        private volatile String model;

        @Override public Object loadModel(String pathToModel, Continuation<? super Unit> continuation) {
            byte[] magic = new byte[4];
            try (InputStream input = new FileInputStream(pathToModel)) {
                if (input.read(magic) != 4 || !Arrays.equals(magic, "GGUF".getBytes(StandardCharsets.US_ASCII)))
                    throw new IOException("arquivo não é um modelo GGUF");
                model = pathToModel;
                continuation.resumeWith(Unit.INSTANCE);
            } catch (IOException error) {
                continuation.resumeWith(ResultKt.createFailure(error));
            }
            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        }

        @Override public Flow<String> sendUserPrompt(String message, int predictLength) {
            return (collector, continuation) -> {
                try {
                    if (model == null) throw new IllegalStateException("nenhum modelo carregado");
                    String[] words = message == null ? new String[0] : message.trim().split("\\s+");
                    for (int i = 0; i < Math.min(words.length, predictLength); i++) {
                        if (words[i].isEmpty()) continue;
                        collector.emit(i == 0 ? words[i] : " " + words[i], continuation);
                    }
                    continuation.resumeWith(Unit.INSTANCE);
                } catch (Throwable error) {
                    continuation.resumeWith(ResultKt.createFailure(error));
                }
                return IntrinsicsKt.getCOROUTINE_SUSPENDED();
            };
        }

        @Override public void cleanUp() { model = null; }
    }
}
