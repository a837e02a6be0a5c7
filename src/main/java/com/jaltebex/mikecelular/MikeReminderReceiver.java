/*
 * Posts a high-importance reminder notification when its broadcast arrives, using the intent's
 * text extra.
 */
package com.jaltebex.mikecelular;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class MikeReminderReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "mike-reminders";
    @Override public void onReceive(Context context, Intent intent) {
        String text = intent == null ? "Lembrete da Mike" : intent.getStringExtra("text");
        // A null intent, missing extra or blank text falls back to the default title.
        if (text == null || text.trim().isEmpty()) text = "Lembrete da Mike";
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android 8 (O) on; creating one with an existing id does not add a
        // second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Lembretes da Mike", NotificationManager.IMPORTANCE_HIGH));
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        builder.setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle("Lembrete da Mike").setContentText(text).setAutoCancel(true).setPriority(Notification.PRIORITY_HIGH);
        // The id comes from the current milliseconds with the sign bit cleared, giving a
        // non-negative int so separate reminders normally get separate notifications.
        manager.notify((int) (System.currentTimeMillis() & 0x7fffffff), builder.build());
    }
}
