/*
 * Exercises the diagnostics log through a running MainActivity: entries written with
 * MikeDiagnosticsLog are exported through a document-creation result, kept in daily files, and
 * wiped by the clear button. The export is expected to hold a startup entry that no test writes,
 * so starting the activity must log one. Each test reads back either the file contents or the text
 * on screen.
 */
package com.jaltebex.mikecelular;

import static com.jaltebex.mikecelular.MainActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    @Test
    public void exportWritesHeaderAndRedactedEntries() {
        MainActivity activity = MainActivityTest.start(new Intent());
        // The detail mixes a key=value secret with an HTTP bearer header so that both forms of
        // redaction are covered; chars=4 must stay as it is, while the header comes back rewritten
        // as Authorization=[REDACTED].
        MikeDiagnosticsLog.info(activity, "pc_worker", "request_started", "token=abc123,chars=4,Authorization: Bearer xyz789");
        click(activity, "Exportar diagnóstico");
        // The export button launches an ACTION_CREATE_DOCUMENT request for a result, and the test
        // takes that intent so it can answer it.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
        Uri uri = Uri.parse("content://docs/mike-diagnostico.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The output stream must be registered before the result is delivered, because handling
        // the result opens the URI for writing.
        shadowOf(activity.getContentResolver()).registerOutputStream(uri, written);
        // Delivering RESULT_OK with the URI as data acts as the user picking a destination file.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
        String export = new String(written.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(export.startsWith("Mike Diagnostics Export\n"));
        assertTrue(export.contains("| diagnostics | startup |"));
        assertTrue(export.contains("| pc_worker | request_started | token=[REDACTED],chars=4,Authorization=[REDACTED]"));
        // Neither secret may appear anywhere in the export, not only in the checked line.
        assertFalse(export.contains("abc123") || export.contains("xyz789"));
        assertEquals("Diagnóstico exportado.", activity.answer.getText().toString());
    }

    @Test
    public void fullDailyFileStaysWhenLaterEntriesComeInOtherSeconds() throws Exception {
        MainActivity activity = MainActivityTest.start(new Intent());
        File daily = MikeDiagnosticsLog.files(activity)[0];
        // Pads the current daily file to 512 KiB so that the next entry finds it full.
        Files.writeString(daily.toPath(), "x".repeat(512 * 1024), StandardOpenOption.APPEND);
        for (int second = 0; second < 4; second++) {
            // Sleeps just over a second between entries so that each one lands in a different
            // second.
            if (second > 0) Thread.sleep(1_001);
            MikeDiagnosticsLog.info(activity, "diagnostics", "entry", "n=" + second);
        }
        File[] files = MikeDiagnosticsLog.files(activity);
        // The padded file plus one new file: four entries written in four different seconds must
        // share a single overflow file rather than open four.
        assertEquals(2, files.length);
        // The full file is kept as it was, not truncated or removed.
        assertTrue(daily.length() > 512 * 1024);
        // files[0] is expected to be the new file, holding exactly the four entries, one per line.
        assertEquals(4, Files.readAllLines(files[0].toPath()).size());
    }

    @Test
    public void clearLeavesOnlyItsOwnEntry() throws Exception {
        MainActivity activity = MainActivityTest.start(new Intent());
        // Adds a warning so the clear has something besides the startup entry to remove.
        MikeDiagnosticsLog.warn(activity, "resident_voice", "recognizer_error", "code=7");
        click(activity, "Apagar diagnóstico");
        File[] files = MikeDiagnosticsLog.files(activity);
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals(1, lines.size());
        // After clearing, the only remaining line is the INFO entry that records the clear itself.
        assertTrue(lines.get(0).contains("| INFO | diagnostics | cleared |"));
        // The status line reports the file count and the byte size of the file on disk, so it must
        // be refreshed after the clear.
        assertTrue(activity.status.getText().toString().contains("Diagnóstico: 1 arquivo(s), " + files[0].length() + " bytes"));
    }
}
