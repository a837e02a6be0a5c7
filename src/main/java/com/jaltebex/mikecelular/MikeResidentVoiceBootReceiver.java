/*
 * Runs when it receives a broadcast, but only if the wake word was left enabled in the "mike"
 * preferences. It switches the resident voice off by clearing both the wake-word and running
 * flags. It then posts a low-importance reminder that opens MainActivity with a reactivation
 * extra, so the user must turn the microphone on again by hand.
 */
package com.jaltebex.mikecelular;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Convert stale boot intent into a visible reactivation requirement. */
public final class MikeResidentVoiceBootReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "mike-resident-boot";
    private static final int NOTIFICATION_ID = 4814;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context or a disabled wake word ends here, before anything is cleared, so a user
        // who never opted in sees no reminder.
        if (context == null || !context.getSharedPreferences("mike", Context.MODE_PRIVATE)
                .getBoolean("wake_word_enabled", false)) return;

        // Clearing wake_word_enabled first means a resident service created later stops in its own
        // onCreate until the user re-enables the wake word.
        context.getSharedPreferences("mike", Context.MODE_PRIVATE).edit()
                .putBoolean("wake_word_enabled", false)
                .putBoolean("resident_voice_running", false)
                .apply();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a manager the flags stay cleared and no reminder appears, so the microphone
        // remains off either way.
        if (manager == null) return;
        // Channels exist only from API 26; creating a channel that already exists again just
        // refreshes its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Mike residente",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Lembrete para reativar a voz residente após reiniciar o celular.");
            manager.createNotificationChannel(channel);
        }
        // NEW_TASK is needed because a receiver context is not an activity; CLEAR_TOP brings an
        // existing MainActivity forward instead of stacking another.
        Intent open = new Intent(context, MainActivity.class)
                .putExtra("mike_reactivate_resident", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);
        builder.setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("Mike residente pronta para reativar")
                .setContentText("Toque para confirmar novamente o microfone residente.")
                .setContentIntent(pending)
                .setAutoCancel(true);
        // The notification ID 4814 is distinct from the service's foreground ID 4811, so the two
        // notifications never replace each other.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
