package com.prideren.eespeechaac;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The host's part: Robolectric's text-to-speech shadow has no getAvailableLanguages, so this one
 * offers the languages of the voices that it registers.
 */
@Implements(TextToSpeech.class)
public class HostTextToSpeech extends ShadowTextToSpeech {

    @Implementation
    protected Set<Locale> getAvailableLanguages() {
        Set<Locale> languages = new HashSet<>();
        for (Voice voice : getVoices()) {
            languages.add(voice.getLocale());
        }
        return languages;
    }
}
