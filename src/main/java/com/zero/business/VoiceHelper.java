/*
 * Wraps one shared Android TextToSpeech engine behind static methods for spoken messages and
 * keypad digit readback, gated by a persisted on/off flag. speak, speakAdd and speakDigit post
 * their work to the main looper and create the engine lazily through init. Messages that arrive
 * before the engine reports success are held in pending and replayed once onInit succeeds. curLang
 * is shared state: setLang and any message that carries a language overwrite it, and applyLang
 * reads it to choose the locale.
 */
package com.zero.business;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Accessibility + voice: read-aloud and digit-keypad readback.
 * Uses Android's built-in TextToSpeech with a Hindi (India) locale for Hindi
 * and English (India) for English, falling back to the device default.
 */
public class VoiceHelper {
   private static TextToSpeech tts;
    private static boolean ready = false;
    private static String curLang = "en";
    /**
     * Each entry is {message, language}, and the list is guarded by its own monitor.
     */
    private static final List<String[]> pending = new ArrayList<String[]>();
    /**
     * Every engine call is posted through this handler, so the engine is only touched on the main
     * thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /* ---- voice on/off preference (persisted) ---- */
    static boolean isOn(Context c) {
        return c.getSharedPreferences("zb", Context.MODE_PRIVATE).getBoolean("voice_on", true);
    }
    static void setOn(Context c, boolean on) {
        c.getSharedPreferences("zb", Context.MODE_PRIVATE).edit().putBoolean("voice_on", on).apply();
        // Turning voice off stops any current speech, while turning it on starts nothing.
        if (!on) main.post(new Runnable() { public void run() { if (tts != null) tts.stop(); } });
    }

    /* ---- language ---- */
    static void setLang(final String lang) {
        // Any value not starting with "hi", including null, maps to "en".
        curLang = (lang != null && lang.startsWith("hi")) ? "hi" : "en";
        main.post(new Runnable() { public void run() { applyLang(); } });
    }

    private static void applyLang() {
        if (tts == null || !ready) return;
        Locale loc = "hi".equals(curLang) ? new Locale("hi", "IN") : new Locale("en", "IN");
        int r = tts.setLanguage(loc);
        // If data for the India locale is missing or unsupported, the device default locale is
        // used.
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
            tts.setLanguage(Locale.getDefault());
        }
    }

    /* ---- init (lazy, idempotent) ---- */
    static void init(final Context c) {
        if (tts != null) return;
        main.post(new Runnable() {
            public void run() {
                // This is checked again because several posts can be queued before the first one
                // creates the engine.
                if (tts != null) return;
                tts = new TextToSpeech(c.getApplicationContext(), new TextToSpeech.OnInitListener() {
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            applyLang();
                            tts.setSpeechRate(0.95f);
                            ready = true;
                            List<String[]> copy;
                            // The queue is copied and cleared under the lock, then spoken outside
                            // it, so messages queued before the engine was ready replay in order,
                            // each queued after the one before.
                            synchronized (pending) { copy = new ArrayList<String[]>(pending); pending.clear(); }
                            // Replayed messages use add mode, so a queued speak call does not cut
                            // off the messages queued before it.
                            for (String[] p : copy) speakNow(p[0], p[1], true);
                        }
                    }
                });
            }
        });
    }

    private static void speakNow(final String msg, final String lang, final boolean add) {
        if (tts == null || !ready) return;
        // A message's own language also becomes curLang for later speech, and null keeps the
        // current language.
        if (lang != null) curLang = lang.startsWith("hi") ? "hi" : "en";
        applyLang();
        // Flush mode drops whatever is speaking or queued, and the utterance id differs by mode.
        tts.speak(msg, add ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, null, add ? "zb2" : "zb");
    }

    /* ---- speak ---- */
    static void speak(final Context c, final String msg, final String lang) {
        if (!isOn(c)) return;
        init(c);
        main.post(new Runnable() {
            public void run() {
                if (!ready) {
                    synchronized (pending) { pending.add(new String[] { msg, lang }); }
                    return;
                }
                speakNow(msg, lang, false);
            }
        });
    }

    static void speakAdd(final Context c, final String msg, final String lang) {
        if (!isOn(c)) return;
        init(c);
        main.post(new Runnable() {
            public void run() {
                if (!ready) {
                    synchronized (pending) { pending.add(new String[] { msg, lang }); }
                    return;
                }
                speakNow(msg, lang, true);
            }
        });
    }

    /* ---- digit readback ---- */
    static final String[] DIGITS_HI = new String[] { "शून्य","एक","दो","तीन","चार","पाँच","छह","सात","आठ","नौ" };
    static final String[] DIGITS_EN = new String[] { "zero","one","two","three","four","five","six","seven","eight","nine" };
    static void speakDigit(Context c, char d, String lang) {
        if (d < '0' || d > '9') return;
        // For example, '7' with a null lang and curLang "hi" gives index '7' - '0' = 7 and picks
        // "सात".
        boolean hi = lang != null ? lang.startsWith("hi") : "hi".equals(curLang);
        String word = hi ? DIGITS_HI[d - '0'] : DIGITS_EN[d - '0'];
        // This goes through speak, which flushes, so rapid key presses cut off the previous
        // readback.
        speak(c, hi ? ("आपने " + word + " डाला है") : ("You entered " + word), lang);
    }

    /* ---- shutdown ---- */
    static void shutdown() {
        main.post(new Runnable() {
            public void run() {
                // Clearing tts and ready lets a later init build a fresh engine, but anything left
                // in pending is kept.
                if (tts != null) { tts.stop(); tts.shutdown(); tts = null; ready = false; }
            }
        });
    }
}
