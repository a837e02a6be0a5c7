/*
 * Drives MikeNotificationListenerService with posted StatusBarNotifications and reads what
 * text-to-speech said, checking the switches set on MainActivity's screen: source list, trusted
 * contacts, sensitive text and locked screen. The activity and the listener share the "mike"
 * preferences, so settings changed on screen take effect on the next post. MikeNotificationMemory
 * is process-wide and is cleared after each test, so remembered notifications do not carry over
 * between tests.
 */
package com.jaltebex.mikecelular;

import static com.jaltebex.mikecelular.MainActivityTest.click;
import static com.jaltebex.mikecelular.MainActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class NotificationReadingTest {
    private MainActivity activity;
    private MikeNotificationListenerService listener;
    private ShadowTextToSpeech speech;

    @Before
    public void setUp() {
        activity = MainActivityTest.start(new Intent());
        listener = Robolectric.buildService(MikeNotificationListenerService.class).create().get();
        // Captured after both the activity and the listener exist, so it wraps the latest
        // TextToSpeech instance at that point.
        speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Reading is switched on by the executor's resume action.
        activity.getSharedPreferences("mike", Context.MODE_PRIVATE).edit()
                .putBoolean("read_notifications_enabled", true).apply();
    }

    @After
    public void tearDown() { MikeNotificationMemory.clear(); }

    private String post(String packageName, int id, String title, String text) {
        return post(packageName, id, new Notification.Builder(activity, "x")
                .setContentTitle(title).setContentText(text).build());
    }

    private String post(String packageName, int id, Notification notification) {
        // Cleared first, so a post that speaks nothing returns null rather than the previous line.
        speech.clearLastSpokenText();
        listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, id, null, 0, 0,
                notification, Process.myUserHandle(), null, 1_000L + id));
        return speech.getLastSpokenText();
    }

    @Test
    public void allowedSourceIsSpokenOnceAndRemembered() {
        assertEquals("Nova mensagem. Ana. Chego às oito", post("com.whatsapp", 1, "Ana", "Chego às oito"));
        assertEquals("Nova mensagem. Ana. Chego às oito", MikeNotificationMemory.last());
        // The same package, id and content a second time: it is already remembered, so nothing is
        // spoken.
        assertNull(post("com.whatsapp", 1, "Ana", "Chego às oito"));
    }

    @Test
    public void chatGivenOnlyAsMessagesIsSpoken() {
        Notification chat = new Notification.Builder(activity, "x").setContentTitle("Ana")
                .setStyle(new Notification.MessagingStyle("Eu").addMessage("Chego às oito", 1L, "Ana")).build();
        // Removing EXTRA_TEXT leaves only the MessagingStyle messages, which the listener must
        // read instead, formatting each as sender: text.
        chat.extras.remove(Notification.EXTRA_TEXT);
        assertEquals("Nova mensagem. Ana. Ana: Chego às oito", post("com.whatsapp", 10, chat));
    }

    @Test
    public void sourceSwitchedOffOrUntrustedContactIsNotSpoken() {
        click(activity, "Fontes de notificação");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView sources = dialog.getListView();
        // Toggles the first entry in the multi-choice source list; after saving, WhatsApp posts go
        // silent while Telegram is still read.
        sources.performItemClick(sources.getAdapter().getView(0, null, sources), 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(post("com.whatsapp", 2, "Ana", "Oi"));
        assertEquals("Nova mensagem. Ana. Oi", post("org.telegram.messenger", 3, "Ana", "Oi"));

        click(activity, "Somente contatos confiáveis");
        ((EditText) find(activity.getWindow().getDecorView(), "Contatos confiáveis, separados por vírgula")).setText("José");
        assertNull(post("org.telegram.messenger", 4, "Ana", "Oi"));
        assertEquals("Nova mensagem. Jose. Oi", post("org.telegram.messenger", 5, "Jose", "Oi"));
    }

    @Test
    public void sensitiveTextWaitsForItsSetting() {
        // Text containing a code is held back, and the policy's generic sensitive line is spoken
        // in place of the content.
        assertEquals(MikeNotificationPolicy.Decision.sensitive().spoken, post("com.whatsapp", 6, "Banco", "Seu código é 1234"));
        click(activity, "Ler notificações sensíveis");
        assertEquals("Nova mensagem. Banco. Seu código é 1234", post("com.whatsapp", 7, "Banco", "Seu código é 1234"));
    }

    @Test
    public void lockedScreenHearsOnlyTheGenericLine() {
        // With the keyguard locked, only the generic line is spoken until the setting allows full
        // reading.
        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        assertEquals(MikeNotificationPolicy.Decision.genericLock().spoken, post("com.whatsapp", 8, "Ana", "Oi"));
        click(activity, "Ler com a tela bloqueada");
        assertEquals("Nova mensagem. Ana. Oi", post("com.whatsapp", 9, "Ana", "Oi"));
    }
}
