package com.prideren.eespeechaac;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The host's part: Robolectric's text-to-speech shadow never reports the engine's start and has no
 * getAvailableLanguages, so this one reports success later on the main thread, as the engine does
 * (and, as the engine, not after a shutdown that came first), and offers the languages of the
 * voices that it registers.
 */
@Implements(TextToSpeech.class)
public class HostTextToSpeech extends ShadowTextToSpeech {

    @Implementation
    protected int initTts() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isShutdown()) {
                getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
        });
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected Set<Locale> getAvailableLanguages() {
        Set<Locale> languages = new HashSet<>();
        for (Voice voice : getVoices()) {
            languages.add(voice.getLocale());
        }
        return languages;
    }
}
