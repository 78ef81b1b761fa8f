package com.evnoro.news.util;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import com.evnoro.news.elements.model.Article;

import java.util.List;

/**
 * Reads texts and articles aloud. Nothing is spoken yet.
 */
public class SpeechHelper {

    public static void speak(String text, TextToSpeech tts, Activity activity, boolean flush, boolean showMessage) {
    }

    /** Called from the engine's onInit; sets the voice for the app language. */
    public static void initVoice(Activity activity, TextToSpeech tts) {
    }

    /** Reads the articles from position first on. */
    public static void speakArticles(List<Article> articles, TextToSpeech tts, int first, Activity activity) {
    }
}
