/*
 * Supplies the system assistant session. Each session sets up a pt-BR speech engine, shows a dark
 * full-text prompt and answers command requests. A non-empty command is first handed to
 * MainActivity; if that fails or the input is empty, a short keyword-based reply is chosen
 * instead. The reply is returned in the request's result bundle under "mike_response" and also
 * spoken aloud.
 */
package com.jaltebex.mikecelular;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Lightweight assistant surface; requests are forwarded to Mike for review. */
public final class MikeVoiceInteractionSessionService extends VoiceInteractionSessionService {
    @Override
    public VoiceInteractionSession onNewSession(Bundle args) {
        return new MikeSession(this);
    }

    /**
     * Owns one speech engine per session, which is created in onCreate, stopped on hide and shut
     * down on destroy.
     */
    private static final class MikeSession extends VoiceInteractionSession {
        private TextToSpeech tts;
        MikeSession(Context context) { super(context); }

        @Override
        public void onCreate() {
            super.onCreate();
            // The language and rate are set only after a successful initialisation, so speech is
            // silent until then.
            tts = new TextToSpeech(getContext(), status -> {
                if (status == TextToSpeech.SUCCESS) {
                    tts.setLanguage(new Locale("pt", "BR"));
                    tts.setSpeechRate(MikeTtsSettings.rate(getContext()
                            .getSharedPreferences("mike", Context.MODE_PRIVATE)));
                }
            });
        }

        @Override
        public void onShow(Bundle args, int showFlags) {
            super.onShow(args, showFlags);
            TextView view = new TextView(getContext());
            view.setText("Mike Assist\nDiga um pedido seguro ou toque para continuar.");
            // The elder setting only enlarges the text, from 20 to 25 sp; the content description
            // repeats the prompt for screen readers.
            boolean elder = getContext().getSharedPreferences("mike", Context.MODE_PRIVATE)
                    .getBoolean("elder_large_ui", false);
            view.setContentDescription("Mike Assist. Diga um pedido seguro ou toque para continuar.");
            view.setTextColor(0xFFFFFFFF);
            view.setTextSize(elder ? 25 : 20); view.setGravity(Gravity.CENTER); view.setPadding(32, 32, 32, 32);
            view.setBackgroundColor(0xFF070B16);
            setContentView(view);
        }

        @Override
        public void onRequestCommand(CommandRequest request) {
            String input = request == null || request.getCommand() == null
                    ? "" : request.getCommand().trim();
            // Empty input never reaches forwardToMike, so it always gets the default local reply.
            boolean forwarded = !input.isEmpty() && forwardToMike(input);
            String response = forwarded
                    ? "Vou encaminhar seu pedido para a Mike concluir com segurança."
                    : responseFor(input);
            Bundle extras = new Bundle();
            extras.putString("mike_response", response);
            request.sendResult(extras);
            speak(response);
        }

        /**
         * NEW_TASK is required for an activity start from a non-activity context. Any failure to
         * start returns false, so the caller replies locally instead of claiming the request was
         * forwarded.
         */
        private boolean forwardToMike(String request) {
            try {
                Intent open = new Intent(getContext(), MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("mike_command", request);
                getContext().startActivity(open);
                return true;
            } catch (Exception activityUnavailable) {
                return false;
            }
        }

        /**
         * The checks run in order, so "alarme às 7 horas" contains "hora" and gets the current
         * time. That time is formatted as HH:mm in the default locale, for example "Agora são
         * 14:05.".
         */
        private String responseFor(String request) {
            String q = request.toLowerCase(Locale.ROOT);
            if (q.contains("hora"))
                return "Agora são " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()) + ".";
            if (q.contains("status") || q.contains("bateria"))
                return "Estou pronta para ajudar. Para dados do aparelho, abra a tela Assist da Mike.";
            if (q.contains("timer") || q.contains("alarme"))
                return "Vou abrir a Mike para confirmar o timer com segurança.";
            return "Entendi o pedido, mas ainda não há um executor seguro aprovado para essa ação. "
                    + "Abra a Mike para revisar as opções.";
        }

        /**
         * The rate is read again before each utterance, so a changed setting applies without a new
         * session.
         */
        private void speak(String text) {
            if (tts != null) {
                tts.setSpeechRate(MikeTtsSettings.rate(getContext()
                        .getSharedPreferences("mike", Context.MODE_PRIVATE)));
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "mike-assistant-response");
            }
        }

        /**
         * Hiding only stops current speech, so the engine can be reused if the session is shown
         * again.
         */
        @Override public void onHide() {
            if (tts != null) tts.stop();
            super.onHide();
        }
        @Override public void onDestroy() {
            if (tts != null) { tts.stop(); tts.shutdown(); }
            super.onDestroy();
        }
    }
}
