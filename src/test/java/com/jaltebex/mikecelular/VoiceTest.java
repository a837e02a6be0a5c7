/*
 * Tests the voice entry points: the resident wake-word service MikeResidentVoiceService, boot
 * handling, the voice interaction session and service, MikeRecognitionService, and the speak
 * button in MainActivity. State passes through the "mike" shared preferences (wake_word_enabled,
 * resident_voice_running, voice_role_ready) and through notifications with fixed ids that the
 * tests read back. Speech results are injected through ShadowSpeechRecognizer, and started
 * activities and services are read from the application shadow.
 */
package com.jaltebex.mikecelular;

import static com.jaltebex.mikecelular.MainActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.VoiceInteractor;
import android.content.AttributionSource;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.service.voice.VoiceInteractionSession;
import android.speech.IRecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("mike", Context.MODE_PRIVATE);
        // Granted for every test so that microphone and notification permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    }

    private Notification notice(int id) {
        // Returns the posted notification with the given id from the NotificationManager shadow.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private Intent startedResident() {
        // getNextStartedService consumes the recorded start, so each call checks the next start in
        // order.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MikeResidentVoiceService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private void hear(String transcript) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(transcript)));
        // Delivers the transcript as the only result to the most recently created recognizer, as
        // if that phrase had been heard.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    @Test
    public void wakeWordOpensMainActivityWithTheCommandAndStopClearsIt() {
        // Reports on-device recognition as available so the resident service keeps listening;
        // withoutOnDeviceRecognitionTheWakeWordTurnsOff covers the opposite case.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        MainActivity activity = MainActivityTest.start(new Intent());
        click(activity, "Mike residente");
        assertTrue(prefs.getBoolean("wake_word_enabled", false));
        // Builds the service from the exact intent the button started, so it runs with the start
        // the app asked for.
        ServiceController<MikeResidentVoiceService> service =
                Robolectric.buildService(MikeResidentVoiceService.class, startedResident()).create();
        ShadowLooper.idleMainLooper();
        hear("Mike, ligar a lanterna");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The wake word and its comma are stripped, so "Mike, ligar a lanterna" becomes the
        // command "ligar a lanterna".
        assertEquals("ligar a lanterna", opened.getStringExtra("mike_command"));
        // Idles the looper between phrases so the work queued by the first result runs.
        ShadowLooper.idleMainLooper();
        hear("hoje está frio");
        // A phrase without the wake word opens nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The stop action switches the wake-word preference off.
        service.get().onStartCommand(new Intent("com.jaltebex.mikecelular.STOP_RESIDENT_VOICE"), 0, 2);
        assertFalse(prefs.getBoolean("wake_word_enabled", true));
    }

    @Test
    public void backgroundRefusalsPostTheFallbackOrTurnTheWakeWordOff() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        prefs.edit().putBoolean("wake_word_enabled", true).apply();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        // Reporting the process as only a foreground service puts it in the background, where the
        // command is not opened as an activity; notice 4813 is posted instead.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
        Robolectric.buildService(MikeResidentVoiceService.class).create();
        ShadowLooper.idleMainLooper();
        hear("Mike, ligar a lanterna");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Mike ouviu o chamado", notice(4813).extras.getString(Notification.EXTRA_TITLE));

        ServiceController<MikeResidentVoiceService> refused = Robolectric.buildService(MikeResidentVoiceService.class);
        // Making startForeground throw a SecurityException during create must turn the wake word
        // off.
        shadowOf(refused.get()).setThrowInStartForeground(new SecurityException("microfone negado"));
        refused.create();
        assertFalse(prefs.getBoolean("wake_word_enabled", true));
    }

    @Test
    public void withoutOnDeviceRecognitionTheWakeWordTurnsOff() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        prefs.edit().putBoolean("wake_word_enabled", true).apply();
        Robolectric.buildService(MikeResidentVoiceService.class).create();
        ShadowLooper.idleMainLooper();
        // Without on-device recognition, the service switches the wake word off and posts the
        // paused notice 4812.
        assertFalse(prefs.getBoolean("wake_word_enabled", true));
        assertEquals("Mike residente pausada", notice(4812).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void bootNoticeLeadsToTheReactivationDialog() throws Exception {
        prefs.edit().putBoolean("wake_word_enabled", true).putBoolean("resident_voice_running", true).apply();
        // Sent only to this package so the app's own boot receiver gets it; both flags are
        // cleared, so nothing resumes on its own after boot.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("wake_word_enabled", true));
        assertFalse(prefs.getBoolean("resident_voice_running", true));
        // The content intent of notice 4814 reopens MainActivity, which then shows the
        // reactivation dialog.
        Intent reopen = shadowOf(notice(4814).contentIntent).getSavedIntent();
        MainActivityTest.start(reopen);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming switches the wake word back on and starts the resident service, which
        // startedResident then checks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("wake_word_enabled", false));
        startedResident();
    }

    @Test
    public void sessionShowsItsViewAndAnswersCommands() {
        VoiceInteractionSession session = Robolectric.buildService(MikeVoiceInteractionSessionService.class)
                .create().get().onNewSession(null);
        shadowOf(session).create();
        session.show(new Bundle(), 0);
        assertTrue(shadowOf(session).isWindowShowing());
        // A command request is forwarded to MainActivity in the mike_command extra, and the
        // session speaks a handoff line.
        shadowOf(session).sendCommandRequest(new VoiceInteractor.CommandRequest("que horas são", null), app.getPackageName(), Process.myUid());
        assertEquals("que horas são", shadowOf(app).getNextStartedActivity().getStringExtra("mike_command"));
        assertEquals("Vou encaminhar seu pedido para a Mike concluir com segurança.", MainActivityTest.spoken());

        // Disabling MainActivity, with the shadow enforcing activity resolution, makes the forward
        // impossible, so the session answers with its own fallback line.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, MainActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        shadowOf(app).checkActivities(true);
        shadowOf(session).sendCommandRequest(new VoiceInteractor.CommandRequest("status da bateria", null), app.getPackageName(), Process.myUid());
        assertEquals("Estou pronta para ajudar. Para dados do aparelho, abra a tela Assist da Mike.", MainActivityTest.spoken());
    }

    @Test
    public void interactionServiceRecordsTheRole() {
        ServiceController<MikeVoiceInteractionService> service = Robolectric.buildService(MikeVoiceInteractionService.class).create();
        service.get().onReady();
        // onReady sets voice_role_ready and onShutdown clears it.
        assertTrue(prefs.getBoolean("voice_role_ready", false));
        service.get().onShutdown();
        assertFalse(prefs.getBoolean("voice_role_ready", true));
    }

    @Test
    public void recognitionServiceReportsClientErrorWithoutOnDeviceRecognizer() throws Exception {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        MikeRecognitionService service = Robolectric.buildService(MikeRecognitionService.class).create().get();
        AtomicInteger error = new AtomicInteger();
        // A dynamic proxy implements the listener interface and records only the error code; every
        // other callback returns null.
        IRecognitionListener listener = (IRecognitionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IRecognitionListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onError")) error.set((Integer) args[0]);
                    return null;
                });
        // The Callback constructor is not public, so reflection builds one bound to this service,
        // the proxy listener and an attribution source for this uid.
        Constructor<RecognitionService.Callback> callback = RecognitionService.Callback.class.getDeclaredConstructor(
                RecognitionService.class, IRecognitionListener.class, AttributionSource.class);
        callback.setAccessible(true);
        service.onStartListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
                callback.newInstance(service, listener, new AttributionSource.Builder(Process.myUid()).build()));
        // Without an on-device recognizer, the service reports ERROR_CLIENT to the listener.
        assertEquals(SpeechRecognizer.ERROR_CLIENT, error.get());
    }

    @Test
    public void speakButtonAsksWhatTheRecognizerReturned() {
        MainActivity activity = MainActivityTest.start(new Intent());
        click(activity, "Falar com a Mike");
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The recognition request asks for Brazilian Portuguese.
        assertEquals("pt-BR", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("tem golpe no pix", "tem gol")));
        shadowOf(activity).receiveResult(asked, android.app.Activity.RESULT_OK, heard);
        MikeAgentRegistry.Route route = MikeAgentRegistry.route("tem golpe no pix");
        // The spoken answer is the route's label and offline line for the first transcript.
        assertEquals(route.label + ": " + route.offlineFallback, MainActivityTest.spoken());
    }
}
