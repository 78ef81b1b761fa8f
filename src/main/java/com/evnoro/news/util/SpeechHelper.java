package com.evnoro.news.util;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.evnoro.news.R;
import com.evnoro.news.elements.model.Article;

import java.util.List;
import java.util.Locale;

/**
 * Reads texts and articles aloud in the app language.
 */
public class SpeechHelper {

    /** flush drops what is still queued; showMessage shows the "playing" toast. */
    public static void speak(String text, TextToSpeech tts, Activity activity, boolean flush, boolean showMessage) {
        // QUEUE_FLUSH cuts off whatever is still being read, while QUEUE_ADD plays this text after
        // it.
        tts.speak(text, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null);
        if (showMessage) {
            Toast.makeText(activity, activity.getString(R.string.notification_playing), Toast.LENGTH_SHORT).show();
        }
    }

    /** Called from the engine's onInit; sets the voice for the app language. */
    public static void initVoice(Activity activity, TextToSpeech tts) {
        try {
            // a negative answer means the voice for the language is missing or unsupported
            if (tts.setLanguage(new Locale(ActivityHelper.language)) < 0) {
                Toast.makeText(activity, activity.getString(R.string.lang_missing), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // A failure here is reported and not thrown, so the engine can still speak in its
            // current voice.
            ErrorReporter.report(e, activity);
        }
    }

    /** Reads the articles from position first on. */
    public static void speakArticles(List<Article> articles, TextToSpeech tts, int first, Activity activity) {
        for (int i = first; i < articles.size(); i++) {
            // Only the first article flushes the queue and shows the toast, so a new call replaces
            // an earlier reading and the rest queue behind it. A first at or past the end reads
            // nothing.
            speak(articles.get(i).title + "\n" + articles.get(i).summary, tts, activity, i == first, i == first);
        }
    }
}
