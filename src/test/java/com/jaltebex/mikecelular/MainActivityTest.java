/*
 * Shared helpers and two launch tests for MainActivity: start builds the activity through the full
 * Robolectric lifecycle, click and find locate views by visible text or hint, waitFor polls for
 * results produced on other threads, and spoken reads the last text-to-speech output. The other
 * test classes import these static helpers.
 */
package com.jaltebex.mikecelular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static MainActivity start(Intent intent) {
        // setup runs create, start and resume, so whatever the activity does at launch, such as
        // handling intent extras, has already happened when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Clicks the first view on the screen whose text is the label. */
    static void click(MainActivity activity, String label) {
        View view = find(activity.getWindow().getDecorView(), label);
        // Fails with the missing label instead of a NullPointerException.
        if (view == null) throw new AssertionError("sem " + label);
        view.performClick();
    }

    static View find(View view, String label) {
        // Searches the view tree depth-first, matching text or hint exactly; the first match in
        // child order wins, so of two views with the same label the earlier one is used.
        if (view instanceof TextView && (label.equals(String.valueOf(((TextView) view).getText()))
                || label.equals(String.valueOf(((TextView) view).getHint())))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    /** Idles the main looper until the condition holds, for work finished on other threads. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of 20 ms, about six seconds, each idling the main looper so that posted
        // callbacks run.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Checks once more, so a timeout ends in a failed assertion.
        assertTrue(condition.getAsBoolean());
    }

    static String spoken() {
        // Reads the most recently created TextToSpeech instance; the result is null when that
        // instance has spoken nothing.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    @Test
    public void commandExtraIsRoutedShownAndSpoken() {
        // Launching with mike_command must answer without any click; the expected text is built
        // from the same route, so the test follows changes to the route.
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
        // With mike_wake_only set, the activity speaks only the acknowledgement line.
        assertEquals("Sim? Estou ouvindo.", spoken());
    }
}
