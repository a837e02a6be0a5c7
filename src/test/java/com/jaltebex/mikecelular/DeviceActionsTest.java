package com.jaltebex.mikecelular;

import static com.jaltebex.mikecelular.MainActivityTest.click;
import static com.jaltebex.mikecelular.MainActivityTest.spoken;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.provider.AlarmClock;
import android.widget.ArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class DeviceActionsTest {
    private MainActivity activity;

    @Before
    public void open() { activity = MainActivityTest.start(new Intent()); }

    private String run(String id, String args, boolean confirmed) {
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> ids = (ArrayAdapter<String>) activity.actionPicker.getAdapter();
        activity.actionPicker.setSelection(ids.getPosition(id));
        activity.actionArgs.setText(args);
        activity.confirm.setChecked(confirmed);
        click(activity, "Executar");
        return activity.answer.getText().toString();
    }

    private void resolvable(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void timerIsPreparedAndItsIntentStarted() {
        resolvable(new Intent(AlarmClock.ACTION_SET_TIMER), "com.clock");
        assertTrue(run("android.timer.create", "seconds=90", false).startsWith("prepared: "));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_TIMER, started.getAction());
        assertEquals(90, started.getIntExtra(AlarmClock.EXTRA_LENGTH, 0));
    }

    @Test
    public void riskyActionsAwaitConfirmationOrAreBlocked() {
        assertTrue(run("android.call.prepare", "phone=+55 11 99999-0000", false).startsWith("awaiting_confirmation: "));
        assertTrue(run("android.security.change", "", true).startsWith("blocked: "));
        assertTrue(run("android.timer.create", "seconds=abc", false).startsWith("Argumento numérico inválido"));
    }

    @Test
    public void notesAndGoalsAreSavedAndShown() {
        assertTrue(run("android.note.create", "text=comprar pão", false).startsWith("saved: "));
        assertTrue(run("android.goal.create", "text=caminhar 30 minutos", false).startsWith("saved: "));
        click(activity, "Notas e metas");
        assertEquals("Notas:\n- comprar pão\nMetas:\n- caminhar 30 minutos", activity.answer.getText().toString());
        click(activity, "Apagar notas");
        click(activity, "Notas e metas");
        assertEquals("Notas:\nMetas:\n- caminhar 30 minutos", activity.answer.getText().toString());
    }

    @Test
    public void reminderAlarmPostsItsText() {
        assertTrue(run("android.reminder.create", "text=tomar remédio\ndelay_ms=60000", false).startsWith("scheduled: "));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("tomar remédio", posted.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void flashlightAndReminderAskForTheirPermissions() {
        assertTrue(run("android.flashlight.toggle", "", false).startsWith("failed: Conceda a permissão da câmera"));
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", flash);
        assertEquals("executed: Lanterna ligada neste celular.", run("android.flashlight.toggle", "", false));
        run("android.reminder.create", "text=tomar remédio\ndelay_ms=60000", false);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void morningRoutineRunsBothStepsOrStopsAsPartial() {
        assertTrue(run("android.routine.run", "routine=bom dia", false).startsWith("partial: "));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.google.android.calendar");
        resolvable(launcher, "com.google.android.calendar");
        String answer = run("android.routine.run", "routine=bom dia", false);
        assertTrue(answer, answer.startsWith("routine_executed: "));
        assertEquals("com.google.android.calendar", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void readLastSpeaksWhatTheMemoryHolds() {
        MikeNotificationMemory.setLast("Nova mensagem. Ana: chego às oito");
        assertTrue(run("android.notifications.read_last", "", false).endsWith("\nNova mensagem. Ana: chego às oito"));
        assertTrue(spoken().endsWith("Nova mensagem. Ana: chego às oito"));
        MikeNotificationMemory.clear();
    }
}
