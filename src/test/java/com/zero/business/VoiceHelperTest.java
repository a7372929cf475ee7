/*
 * Robolectric tests that drive VoiceHelper's static speak, speakAdd, speakDigit, setOn, setLang
 * and shutdown calls, then read the results off the shadow of the last TextToSpeech engine
 * created. Each test speaks or configures, idles the main looper so posted work runs, and fires
 * the engine's init callback through ready() to see what happens once the engine reports success.
 * VoiceHelper keeps its engine across calls, so tearDown shuts it down after every test to keep
 * the tests apart.
 */
package com.zero.business;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class VoiceHelperTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs everything queued on the main looper; tests call it after each VoiceHelper call so that
     * any work VoiceHelper posts there has happened before they assert.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The engine VoiceHelper made; the engine says it is ready, as a device's does. */
    private static ShadowTextToSpeech ready() {
        // Takes the most recently built engine, so a VoiceHelper call must already have created
        // one.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }

    /**
     * Shutting down and idling after each test keeps an engine or queued speech from one test out
     * of the next.
     */
    @After public void tearDown() { VoiceHelper.shutdown(); idle(); }

    @Test public void speakWaitsForTheEngineThenSpeaksInOrderOnOneEngine() {
        VoiceHelper.speak(app, "one", "en");
        VoiceHelper.speak(app, "two", "en");
        idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Before the init callback fires, both requests are held rather than spoken.
        assertTrue(shadowOf(tts).getSpokenTextList().isEmpty());
        ready();
        // Once the engine is ready, the held texts come out in call order and are queued, so
        // neither flushes the other.
        assertEquals(Arrays.asList("one", "two"), shadowOf(tts).getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(tts).getQueueMode());
        VoiceHelper.speak(app, "three", "en");
        idle();
        // A later call reuses the same engine instead of making another.
        assertSame(tts, ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("three", shadowOf(tts).getLastSpokenText());
    }

    @Test public void speakAddQueuesWhereSpeakFlushes() {
        VoiceHelper.speak(app, "a", "en");
        VoiceHelper.speakAdd(app, "b", "en");
        idle();
        ShadowTextToSpeech engine = ready();
        assertEquals(Arrays.asList("a", "b"), engine.getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
        VoiceHelper.speak(app, "c", "en");
        idle();
        // speak flushes, so "c" replaces whatever is queued, while speakAdd in the next step
        // queues behind it.
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
        VoiceHelper.speakAdd(app, "d", "en");
        idle();
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
    }

    @Test public void speakDigitReadsBackDigitsAndIgnoresOthers() {
        VoiceHelper.init(app);
        idle();
        ShadowTextToSpeech engine = ready();
        VoiceHelper.speakDigit(app, '7', "en");
        idle();
        assertEquals("You entered seven", engine.getLastSpokenText());
        VoiceHelper.speakDigit(app, '3', "hi");
        idle();
        assertEquals("आपने तीन डाला है", engine.getLastSpokenText());
        // A null language gives the same Hindi phrase as "hi".
        VoiceHelper.speakDigit(app, '0', null);
        idle();
        assertEquals("आपने शून्य डाला है", engine.getLastSpokenText());
        VoiceHelper.speakDigit(app, '#', "en");
        idle();
        // '#' adds nothing, so the list still holds only the three digit phrases.
        assertEquals(3, engine.getSpokenTextList().size());
    }

    @Test public void voiceOffIsStoredStopsTheEngineAndSpeaksNothing() {
        assertTrue(VoiceHelper.isOn(app));
        VoiceHelper.setOn(app, false);
        VoiceHelper.speak(app, "x", "en");
        idle();
        // The off setting is stored under "voice_on" in the "zb" preferences, and no engine is
        // created while voice is off.
        assertFalse(app.getSharedPreferences("zb", Context.MODE_PRIVATE).getBoolean("voice_on", true));
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        VoiceHelper.setOn(app, true);
        VoiceHelper.speak(app, "a", "en");
        idle();
        ShadowTextToSpeech engine = ready();
        VoiceHelper.setOn(app, false);
        idle();
        // Turning voice off with a live engine stops it, and speech requested afterwards is
        // dropped, leaving only "a".
        assertTrue(engine.isStopped());
        VoiceHelper.speak(app, "b", "en");
        idle();
        assertEquals(Arrays.asList("a"), engine.getSpokenTextList());
    }

    @Test public void setLangPicksIndiaVoicesOrTheDeviceDefault() {
        VoiceHelper.init(app);
        idle();
        ShadowTextToSpeech engine = ready();
        VoiceHelper.setLang("hi-IN");
        idle();
        // With no India locale marked available, "hi-IN" leaves the engine on the device default.
        assertEquals(Locale.getDefault(), engine.getCurrentLanguage());
        ShadowTextToSpeech.addLanguageAvailability(new Locale("hi", "IN"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "IN"));
        VoiceHelper.setLang("hi");
        idle();
        assertEquals(new Locale("hi", "IN"), engine.getCurrentLanguage());
        VoiceHelper.setLang(null);
        idle();
        // A null language picks English (India) once that locale is available.
        assertEquals(new Locale("en", "IN"), engine.getCurrentLanguage());
    }

    @Test public void shutdownReleasesTheEngineAndLaterUseMakesANewOne() {
        VoiceHelper.speak(app, "a", "en");
        idle();
        ShadowTextToSpeech first = ready();
        VoiceHelper.shutdown();
        idle();
        // After shutdown, the old engine is released and the next speak builds a fresh engine that
        // hears only the new text.
        assertTrue(first.isShutdown());
        VoiceHelper.speak(app, "b", "en");
        idle();
        ShadowTextToSpeech second = ready();
        assertNotSame(first, second);
        assertEquals(Arrays.asList("b"), second.getSpokenTextList());
    }
}
