/*
 * Serves speech recognition requests by starting the platform's on-device recognizer and relaying
 * its callbacks to the requesting client. At most one recognizer exists at a time, held in a field
 * that each start, cancel and destroy tears down. Where on-device recognition is missing or fails
 * to start, the client gets an error instead of results.
 */
package com.jaltebex.mikecelular;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

/**
 * Recognition service that forwards to the system's on-device recognizer,
 * preferring offline recognition, and reports an error where none is available.
 */
public final class MikeRecognitionService extends RecognitionService {
    private SpeechRecognizer recognizer;

    @Override
    protected void onStartListening(final Intent recognizerIntent, final Callback callback) {
        // Any recognizer left from an earlier session is released before a new one starts.
        destroyRecognizer();
        // On-device recognizers exist only from Android 12 (API level 31, S) on; older devices and
        // devices without one get ERROR_CLIENT.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || !SpeechRecognizer.isOnDeviceRecognitionAvailable(this)) {
            reportError(callback, SpeechRecognizer.ERROR_CLIENT);
            return;
        }
        try {
            recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(this);
            recognizer.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle params) {
                    try { callback.readyForSpeech(params); } catch (RemoteException ignored) {}
                }
                @Override public void onBeginningOfSpeech() {
                    try { callback.beginningOfSpeech(); } catch (RemoteException ignored) {}
                }
                @Override public void onRmsChanged(float rmsdB) {
                    try { callback.rmsChanged(rmsdB); } catch (RemoteException ignored) {}
                }
                @Override public void onBufferReceived(byte[] buffer) {
                    try { callback.bufferReceived(buffer); } catch (RemoteException ignored) {}
                }
                @Override public void onEndOfSpeech() {
                    try { callback.endOfSpeech(); } catch (RemoteException ignored) {}
                }
                @Override public void onError(int error) { reportError(callback, error); }
                @Override public void onResults(Bundle results) {
                    try { callback.results(results); } catch (RemoteException ignored) {}
                }
                @Override public void onPartialResults(Bundle partialResults) {
                    try { callback.partialResults(partialResults); } catch (RemoteException ignored) {}
                }
                // Recognizer events are not forwarded.
                @Override public void onEvent(int eventType, Bundle params) {}
            });
            // The caller's intent is copied so adding the offline preference does not change it; a
            // null intent starts from an empty one.
            Intent request = recognizerIntent == null ? new Intent() : new Intent(recognizerIntent);
            request.putExtra(android.speech.RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
            recognizer.startListening(request);
        } catch (SecurityException denied) {
            reportError(callback, SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        } catch (RuntimeException failure) {
            reportError(callback, SpeechRecognizer.ERROR_CLIENT);
        }
    }

    @Override
    protected void onStopListening(Callback listener) {
        // Stopping keeps the recognizer so it can still deliver final results; only cancel or
        // destroy release it.
        if (recognizer != null) recognizer.stopListening();
    }

    @Override
    protected void onCancel(Callback listener) {
        destroyRecognizer();
    }

    @Override
    public void onDestroy() {
        destroyRecognizer();
        super.onDestroy();
    }

    private void destroyRecognizer() {
        if (recognizer != null) {
            // Cancelling before destroy ends any session in progress, and clearing the field lets
            // the next start or stop see no recognizer.
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }
    }

    private void reportError(Callback callback, int error) {
        // If the client can no longer be reached, the error is dropped.
        try { callback.error(error); } catch (RemoteException ignored) {}
    }
}
