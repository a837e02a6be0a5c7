/*
 * Runs an opt-in foreground microphone service that keeps a fresh on-device speech recognizer
 * listening in a loop. Each top transcript goes to MikeWakeWordGate, and a detected wake word
 * opens MainActivity, or falls back to speech plus a notification when the app is not in the
 * foreground. The loop is startListening, then a listener callback, then scheduleRestart, then a
 * delayed startListening on the main-thread handler, with a backoff driven by consecutive errors.
 * The "mike" preferences are the shared state: wake_word_enabled gates every start and is cleared
 * whenever the microphone is refused, and resident_voice_running mirrors whether the service is
 * up. The stopping flag ends the loop, and onDestroy drops any queued restart.
 */
package com.jaltebex.mikecelular;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Opt-in microphone foreground service for local wake-word capture.
 * It does not run unless the wake word is enabled in preferences.
 */
public final class MikeResidentVoiceService extends Service {
    private static final String CHANNEL_ID = "mike-resident-voice";
    private static final int NOTIFICATION_ID = 4811;
    private static final String ACTION_STOP = "com.jaltebex.mikecelular.STOP_RESIDENT_VOICE";

    /**
     * Restarts are posted here, so startListening and the recognizer callbacks all run on the main
     * thread and the plain fields below need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SpeechRecognizer recognizer;
    /**
     * Set once on any shutdown path and never reset; after that, startListening and
     * scheduleRestart return at once.
     */
    private boolean stopping;
    /**
     * Keeps at most one delayed restart queued, even when several callbacks ask for one.
     */
    private boolean restartPending;
    /**
     * The count of recognizer errors since the last result, capped at 8 and reset to zero by any
     * result; it sets the restart delay.
     */
    private int consecutiveErrors;
    /**
     * Used only to speak when an activity cannot be opened; it stays null if onCreate bails out
     * early.
     */
    private TextToSpeech fallbackTts;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate re-checks the preference because a sticky restart can recreate the service
        // after the user has disabled the wake word.
        if (!getSharedPreferences("mike", MODE_PRIVATE).getBoolean("wake_word_enabled", false)) {
            MikeDiagnosticsLog.info(this, "resident_voice", "not_started", "wake_word_disabled");
            stopSelf();
            return;
        }
        MikeDiagnosticsLog.info(this, "resident_voice", "started", "foreground_visible=true");
        createChannel();
        // Initialisation is asynchronous; the null check covers a callback that arrives after
        // onDestroy has shut down and cleared the engine.
        fallbackTts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS && fallbackTts != null) {
                fallbackTts.setLanguage(new Locale("pt", "BR"));
                fallbackTts.setSpeechRate(MikeTtsSettings.rate(getSharedPreferences("mike", MODE_PRIVATE)));
            }
        });
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request codes 4812 and 4813 keep the open and stop PendingIntents distinct, and the
        // stop action comes back through onStartCommand.
        PendingIntent openPending = PendingIntent.getActivity(this, 4812, open, pendingFlags());
        Intent stop = new Intent(this, MikeResidentVoiceService.class).setAction(ACTION_STOP);
        PendingIntent stopPending = PendingIntent.getService(this, 4813, stop, pendingFlags());

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Mike residente ativada")
                .setContentText("Diga “Mike” para abrir a assistência; toque para parar.")
                .setOngoing(true)
                .setContentIntent(openPending)
                .addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_media_pause, "Parar", stopPending).build());
        // From API 29 the microphone foreground-service type is passed explicitly. A start that
        // Android refuses (no microphone permission, or a restart from the background) disables
        // the wake word, as a refused recognizer does.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, builder.build(), microphoneType());
            } else {
                startForeground(NOTIFICATION_ID, builder.build());
            }
        } catch (SecurityException | IllegalStateException foregroundDenied) {
            getSharedPreferences("mike", MODE_PRIVATE).edit()
                    .putBoolean("wake_word_enabled", false).apply();
            stopSelf();
            return;
        }
        // The running flag is set only after startForeground succeeds, so a refused start never
        // reports the service as running.
        getSharedPreferences("mike", MODE_PRIVATE).edit()
                .putBoolean("resident_voice_running", true).apply();
        // Start wake detection only after the foreground microphone type is established.
        handler.post(this::startListening);
    }

    private int microphoneType() {
        return android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
    }

    private int pendingFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Mike residente",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Indica quando o microfone residente autorizado está ativo.");
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(channel);
    }

    /**
     * Builds a new on-device recognizer on every cycle. An unavailable recognition service only
     * delays a retry, while a missing on-device engine shuts the resident voice down.
     */
    private void startListening() {
        if (stopping) return;
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            MikeDiagnosticsLog.warn(this, "resident_voice", "recognizer_unavailable",
                    "speech_recognition_available=false");
            scheduleRestart();
            return;
        }
        // The recognizer from the previous cycle is destroyed before a new one replaces it, so
        // only one holds the microphone.
        if (recognizer != null) recognizer.destroy();
        // Only the on-device recognizer from API 31 is accepted; on older devices, or without a
        // local engine, the service stops instead of sending audio off the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && SpeechRecognizer.isOnDeviceRecognitionAvailable(this)) {
            recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(this);
        } else {
            MikeDiagnosticsLog.warn(this, "resident_voice", "local_stt_unavailable",
                    "on_device_recognition=false");
            stopForNoLocalSpeech();
            return;
        }
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle p) { }
            @Override public void onBeginningOfSpeech() { }
            @Override public void onRmsChanged(float v) { }
            @Override public void onBufferReceived(byte[] b) { }
            @Override public void onEndOfSpeech() { }
            // A permission error disables the wake word for good. Any other error retries with a
            // longer delay: the first error waits 600 ms, and a third in a row waits 1800 ms.
            @Override public void onError(int error) {
                MikeDiagnosticsLog.warn(MikeResidentVoiceService.this, "resident_voice",
                        "recognizer_error", "code=" + error);
                if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                    stopping = true;
                    getSharedPreferences("mike", MODE_PRIVATE).edit()
                            .putBoolean("resident_voice_running", false)
                            .putBoolean("wake_word_enabled", false).apply();
                    stopSelf();
                } else {
                    consecutiveErrors = Math.min(8, consecutiveErrors + 1);
                    scheduleRestart();
                }
            }
            // Only the top-ranked hypothesis is checked. A result, even one with no wake word,
            // counts as success, so the error backoff goes back to its base.
            @Override public void onResults(Bundle results) {
                ArrayList<String> values = results == null ? null
                        : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (values != null && !values.isEmpty()) handleTranscript(values.get(0));
                consecutiveErrors = 0;
                scheduleRestart();
            }
            @Override public void onPartialResults(Bundle partial) { }
            @Override public void onEvent(int eventType, Bundle params) { }
        });
        // Partial results are off, so the wake word is checked only on final results; the maximum
        // is set to three although only the first is read.
        Intent request = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        request.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        request.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "pt-BR");
        request.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        request.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        request.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        // A refused microphone here is handled like a permission error: it stops the loop, clears
        // both flags and stops the service.
        try {
            recognizer.startListening(request);
        } catch (SecurityException securityError) {
            stopping = true;
            getSharedPreferences("mike", MODE_PRIVATE).edit()
                    .putBoolean("resident_voice_running", false)
                    .putBoolean("wake_word_enabled", false).apply();
            stopSelf();
        }
    }

    /**
     * Does nothing once stopping is set, or while a restart is already queued, so an error and a
     * result in the same cycle queue only one restart.
     */
    private void scheduleRestart() {
        if (stopping || restartPending) return;
        restartPending = true;
        // The delay is 600 ms times the error count, with at least one: zero or one error gives
        // 600 ms, and the count's cap of 8 gives 4800 ms.
        long delay = Math.min(8_000L, 600L * Math.max(1, consecutiveErrors));
        handler.postDelayed(() -> { restartPending = false; startListening(); }, delay);
    }

    /**
     * Turns the wake word off and posts a separate dismissible notice on ID 4812, explaining that
     * no local recognition exists, before stopping.
     */
    private void stopForNoLocalSpeech() {
        stopping = true;
        getSharedPreferences("mike", MODE_PRIVATE).edit()
                .putBoolean("resident_voice_running", false)
                .putBoolean("wake_word_enabled", false)
                .apply();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Mike residente pausada")
                .setContentText("Este aparelho não oferece reconhecimento de fala local. Use o assistente oficial ou Falar com a Mike.")
                .setAutoCancel(true);
        if (manager != null) manager.notify(4812, builder.build());
        stopSelf();
    }

    /**
     * A null remainder means no wake word was heard. An empty remainder means only the wake word,
     * which opens the app in listening mode, and anything else is passed on as a command.
     */
    private void handleTranscript(String transcript) {
        String remainder = MikeWakeWordGate.commandAfterWakeWord(transcript);
        if (remainder == null) {
            MikeDiagnosticsLog.info(this, "resident_voice", "wake_not_detected", "transcript_received=true");
            return;
        }
        // Only the length of the command is logged, never its text.
        MikeDiagnosticsLog.info(this, "resident_voice", "wake_detected", "command_chars=" + remainder.length());
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (remainder.isEmpty()) {
            open.putExtra("mike_wake_only", true);
        } else {
            open.putExtra("mike_command", remainder);
        }
        // This fills in the importance of this process, which decides whether an activity start is
        // attempted or the fallback is used at once.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(process);
        try {
            // A start from the background may be refused. From Android 10 it is blocked without
            // an exception, so without an activity in the foreground the fallback runs at once; it
            // speaks and posts a notification instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                throw new SecurityException("background activity start");
            }
            startActivity(open);
        } catch (Exception activityStartDenied) {
            MikeDiagnosticsLog.warn(this, "resident_voice", "activity_start_denied",
                    "fallback_notification_tts=true");
            announceBackgroundFallback(remainder.isEmpty());
        }
    }

    /** Speaks and posts a notification when the activity cannot be started from the background. */
    private void announceBackgroundFallback(boolean wakeOnlyFallback) {
        // The spoken and notification texts differ between a bare wake word and a wake word
        // followed by a request.
        String say = wakeOnlyFallback
                ? "Sim? Estou ouvindo."
                : "Ouvi seu pedido. Abra a Mike para revisar com segurança.";
        if (fallbackTts != null) {
            fallbackTts.setSpeechRate(MikeTtsSettings.rate(getSharedPreferences("mike", MODE_PRIVATE)));
            fallbackTts.speak(say, TextToSpeech.QUEUE_FLUSH, null, "mike-background-fallback");
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // This intent carries no command extra, so tapping the notification only opens the app.
        PendingIntent pending = PendingIntent.getActivity(this, 4814, open, pendingFlags());
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Mike ouviu o chamado")
                .setContentText(wakeOnlyFallback ? "Toque para continuar a conversa."
                        : "Toque para revisar o pedido com segurança.")
                .setAutoCancel(true)
                .setContentIntent(pending);
        // The ID 4813 is distinct from the foreground ID 4811, so the fallback notice does not
        // replace the ongoing microphone notification.
        manager.notify(4813, builder.build());
    }

    /**
     * The stop action from the notification disables the wake word and returns NOT_STICKY, so
     * Android does not bring the service back.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            MikeDiagnosticsLog.info(this, "resident_voice", "stopped_by_user", "notification_action=true");
            stopping = true;
            getSharedPreferences("mike", MODE_PRIVATE).edit()
                    .putBoolean("wake_word_enabled", false)
                    .putBoolean("resident_voice_running", false).apply();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!getSharedPreferences("mike", MODE_PRIVATE).getBoolean("wake_word_enabled", false)) {
            return START_NOT_STICKY;
        }
        // STICKY lets Android recreate the service after it is killed, and onCreate then checks
        // the preference again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        MikeDiagnosticsLog.info(this, "resident_voice", "destroyed", "state_cleared=true");
        stopping = true;
        // Dropping queued callbacks after setting stopping keeps a pending restart from creating a
        // recognizer after teardown.
        handler.removeCallbacksAndMessages(null);
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.destroy();
            recognizer = null;
        }
        if (fallbackTts != null) {
            fallbackTts.stop();
            fallbackTts.shutdown();
            fallbackTts = null;
        }
        // Only the running flag is cleared here; wake_word_enabled is kept, so a normal destroy
        // does not by itself opt the user out.
        getSharedPreferences("mike", MODE_PRIVATE).edit()
                .putBoolean("resident_voice_running", false).apply();
        super.onDestroy();
    }
}
