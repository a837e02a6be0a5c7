/*
 * Mirrors the lifecycle of the system voice-interaction service in the "voice_role_ready"
 * preference: true once it is ready and false when it shuts down.
 */
package com.jaltebex.mikecelular;

import android.content.SharedPreferences;
import android.service.voice.VoiceInteractionService;

/** Records in preferences whether the voice interaction service is ready. */
public final class MikeVoiceInteractionService extends VoiceInteractionService {
    @Override
    public void onReady() {
        super.onReady();
        // Other code can read this flag to tell whether the assistant role is currently active.
        SharedPreferences p = getSharedPreferences("mike", MODE_PRIVATE);
        p.edit().putBoolean("voice_role_ready", true).apply();
    }

    @Override
    public void onShutdown() {
        getSharedPreferences("mike", MODE_PRIVATE).edit()
                .putBoolean("voice_role_ready", false).apply();
        super.onShutdown();
    }
}
