/*
 * Stand-in for the llama.cpp Android binding's engine interface (no registry serves the binding).
 * Only the members that LlamaCppRuntimeAdapter calls; the suspend functions take their
 * continuation last, as Kotlin compiles them.
 */
package com.arm.aichat;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface InferenceEngine {
    Object loadModel(String pathToModel, Continuation<? super Unit> continuation);
    Flow<String> sendUserPrompt(String message, int predictLength);
    void cleanUp();
}
