/*
 * Listens to other apps' notifications and reads selected ones aloud in Brazilian Portuguese
 * through TextToSpeech. For each posted notification it extracts the title and text and passes an
 * identity built from them to MikeTrustedContacts.matches. If that passes, the notification goes
 * to MikeNotificationPolicy together with the user's preferences and the lock state. Unless the
 * policy returns IGNORE, the notification key is saved, the spoken text is stored in
 * MikeNotificationMemory and it is queued for speech. The engine created in onCreate is also
 * placed in a static field so that stopSpeech can silence it from outside; onDestroy clears that
 * field and the memory.
 */
package com.jaltebex.mikecelular;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public final class MikeNotificationListenerService extends NotificationListenerService {
    private TextToSpeech tts;

    /** Instância ativa usada por stopSpeech(). */
    private static volatile TextToSpeech activeTts;

    @Override
    public void onCreate() {
        super.onCreate();
        MikeDiagnosticsLog.info(this, "notifications", "listener_created", "consent_service_started");
        // Initialization is asynchronous. Language and rate are set only on SUCCESS; otherwise
        // speech uses the engine's defaults.
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                tts.setLanguage(new Locale("pt", "BR"));
                tts.setSpeechRate(MikeTtsSettings.rate(
                        getSharedPreferences("mike", Context.MODE_PRIVATE)));
            }
        });
        activeTts = tts;
    }

    /** Silencia imediatamente a notificação que está sendo dita. */
    public static void stopSpeech() {
        // Reading the volatile field once means a concurrent onDestroy that sets it to null cannot
        // cause a null dereference between the check and the call.
        TextToSpeech active = activeTts;
        if (active != null) active.stop();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The app's own notifications are skipped, so it never reads itself aloud.
        if (sbn == null || getPackageName().equals(sbn.getPackageName())) return;
        SharedPreferences prefs = getSharedPreferences("mike", Context.MODE_PRIVATE);
        // The key combines package, id and post time, so a reposted notification with the same id
        // gets a new key. It is passed to the policy together with the last key read.
        String notificationKey = sbn.getPackageName() + "/" + sbn.getId() + "/" + sbn.getPostTime();
        Bundle extras = sbn.getNotification().extras;
        String title = value(extras, Notification.EXTRA_TITLE);
        String text = notificationText(extras);
        // Only notifications whose identity matches go further. Otherwise the method logs just the
        // package and returns.
        if (!MikeTrustedContacts.matches(prefs, trustedIdentity(title, text), "")) {
            MikeDiagnosticsLog.info(this, "notifications", "ignored_trusted_contact",
                    "package=" + sbn.getPackageName());
            return;
        }
        KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // When there is no keyguard service, the device is treated as unlocked.
        boolean locked = keyguard != null && keyguard.isKeyguardLocked();
        MikeNotificationPolicy.Decision decision = MikeNotificationPolicy.decide(
                getPackageName(), sbn.getPackageName(),
                prefs.getBoolean("read_notifications_enabled", false),
                MikeNotificationSources.isAllowed(prefs, sbn.getPackageName()),
                prefs.getLong("notification_pause_until", 0L) > System.currentTimeMillis(),
                sbn.isOngoing(), locked,
                prefs.getBoolean("read_notifications_on_lock", false),
                prefs.getBoolean("read_sensitive_notifications", false),
                prefs.getString("last_read_notification_key", ""),
                notificationKey, title, text);
        if (decision.kind == MikeNotificationPolicy.Kind.IGNORE) {
            MikeDiagnosticsLog.info(this, "notifications", "ignored_policy", "package=" + sbn.getPackageName());
            return;
        }
        // The log records only the package, the lock state and the decision kind, never the title
        // or the text.
        MikeDiagnosticsLog.info(this, "notifications", "accepted", "package=" + sbn.getPackageName()
                + ",locked=" + locked + ",kind=" + decision.kind);
        // The key is stored once the notification is accepted and before it is spoken.
        prefs.edit().putString("last_read_notification_key", notificationKey).apply();
        MikeNotificationMemory.setLast(decision.spoken);
        speak(decision.spoken);
    }

    @Override
    public void onListenerDisconnected() {
        MikeDiagnosticsLog.warn(this, "notifications", "listener_disconnected", "state_cleared");
        // Ao desconectar, a leitura é desativada e a memória e a fala atuais são limpas.
        getSharedPreferences("mike", Context.MODE_PRIVATE)
                .edit().putBoolean("read_notifications_enabled", false).apply();
        MikeNotificationMemory.clear();
        stopSpeech();
        super.onListenerDisconnected();
    }

    private String value(Bundle extras, String key) {
        if (extras == null) return "";
        CharSequence value = extras.getCharSequence(key);
        return value == null ? "" : value.toString().trim();
    }

    /**
     * The text is taken from the first source that is not empty: text, then big text, then text
     * lines joined by ". ", then the messages array.
     */
    private String notificationText(Bundle extras) {
        if (extras == null) return "";
        String text = value(extras, Notification.EXTRA_TEXT);
        if (!text.isEmpty()) return text;
        text = value(extras, Notification.EXTRA_BIG_TEXT);
        if (!text.isEmpty()) return text;
        CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        if (lines != null && lines.length > 0) {
            StringBuilder joined = new StringBuilder();
            for (CharSequence line : lines) {
                if (line != null && line.length() > 0) {
                    if (joined.length() > 0) joined.append(". ");
                    joined.append(line);
                }
            }
            if (joined.length() > 0) return joined.toString().trim();
        }
        Parcelable[] messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        if (messages == null || messages.length == 0) return "";
        StringBuilder joined = new StringBuilder();
        // Example: two messages from "Sender" and "Other" become "Sender: hi. Other: ok". Entries
        // that are not Bundles, or that have no text, are skipped.
        for (Parcelable entry : messages) {
            if (!(entry instanceof Bundle)) continue;
            Bundle message = (Bundle) entry;
            String sender = value(message, "sender");
            // A message bundle keeps its text under "text", not under the notification's key.
            String part = value(message, "text");
            if (part.isEmpty()) part = value(message, Notification.EXTRA_BIG_TEXT);
            if (part.isEmpty()) continue;
            if (joined.length() > 0) joined.append(". ");
            if (!sender.isEmpty()) joined.append(sender).append(": ");
            joined.append(part);
        }
        return joined.toString().trim();
    }

    /**
     * Example: the title "Team" with the text "Sender: hi" gives "Team Sender". A colon at index
     * 0, or after index 80, adds nothing.
     */
    private String trustedIdentity(String title, String text) {
        String identity = title == null ? "" : title;
        if (text != null) {
            int separator = text.indexOf(':');
            if (separator > 0 && separator <= 80) identity += " " + text.substring(0, separator);
        }
        return identity;
    }

    /**
     * The rate is read again on every call, so a change to the setting applies without restarting
     * the service. QUEUE_ADD puts the text after any current speech instead of interrupting it.
     */
    private void speak(String text) {
        if (tts != null) {
            tts.setSpeechRate(MikeTtsSettings.rate(
                    getSharedPreferences("mike", Context.MODE_PRIVATE)));
        }
        if (tts != null) tts.speak(text, TextToSpeech.QUEUE_ADD, null, "mike-notification");
    }

    @Override
    public void onDestroy() {
        // The static field is cleared first, so stopSpeech cannot reach an engine that is being
        // shut down.
        activeTts = null;
        MikeNotificationMemory.clear();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }
}
