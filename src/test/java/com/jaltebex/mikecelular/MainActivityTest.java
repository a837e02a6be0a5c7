package com.jaltebex.mikecelular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    @Test
    public void commandExtraIsRoutedShownAndSpoken() {
        MainActivity activity = start(new Intent().putExtra("mike_command", "como está o tempo hoje"));
        MikeAgentRegistry.Route route = MikeAgentRegistry.route("como está o tempo hoje");
        String shown = activity.answer.getText().toString();
        assertEquals(route.label + ": " + route.offlineFallback, shown);
        assertEquals(shown, spoken());
        assertTrue(activity.status.getText().toString().contains("Diagnóstico: "));
    }

    @Test
    public void wakeOnlySpeaksItsLine() {
        start(new Intent().putExtra("mike_wake_only", true));
        assertEquals("Sim? Estou ouvindo.", spoken());
    }
}
