/*
 * Speaks article text for the notification actions using the platform TextToSpeech engine.
 * onCreate starts an engine in the current app language. Each start command first stops any
 * speech, then does one of four things: shuts the engine down for a pause; treats a replay of the
 * text being spoken as a stop; speaks with the current engine when it is ready and its voice
 * language matches; or builds a new engine for the requested language and speaks from its init
 * callback. tts, ttsReady and currentText carry state across commands.
 */
package com.evnoro.news.alarms;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.evnoro.news.Application;
import com.evnoro.news.R;
import com.evnoro.news.AnalyticsTracker;
import com.evnoro.news.util.ActivityHelper;
import com.evnoro.news.util.ErrorReporter;

import java.util.Locale;

public class TTSService extends Service {

    private TextToSpeech tts;
    private boolean ttsReady = false;
    /**
     * Starts empty, so the first play command is never treated as a stop.
     */
    private String currentText = "";

    @Override
    public void onCreate() {
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                try {
                    // The initial language comes from ActivityHelper.language. ttsReady is set
                    // only if the engine started and setLanguage does not throw.
                    tts.setLanguage(new Locale(ActivityHelper.language));
                    ttsReady = status == TextToSpeech.SUCCESS;
                } catch (Exception e) {
                    ErrorReporter.report(e, getApplicationContext());
                }
            }
        });

        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // After a sticky restart the intent can be null; this call then throws, and the outer
            // catch reports it.
            final String text = intent.getStringExtra("TextToPlay");
            final String language = intent.getStringExtra("Language");
            // Read before the stop below, which ends any speech: a play of the text being spoken
            // stops it.
            final boolean wasSpeaking = tts != null && tts.isSpeaking();
            try {
                // Caught because the engine may already be shut down by an earlier pause.
                tts.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // After a pause, ttsReady is false, so the next play command always goes through the
            // rebuild branch.
            if (intent.getBooleanExtra("isPause", false)) {
                tts.shutdown();
                ttsReady = false;
                new AnalyticsTracker().trackEvent((Application) getApplication(), "SpeechEvent",
                        "NotifPause");
                return START_STICKY;
            } else if (wasSpeaking && currentText.equals(text)) {
                new AnalyticsTracker().trackEvent((Application) getApplication(), "SpeechEvent",
                        "NotifStop");
                return START_STICKY;
            }

            // Recorded before speaking starts, so a second tap of the same play action while the
            // text is spoken acts as a stop.
            currentText = text;

            // getVoice needs Android 5.0 (Lollipop), so on older versions every play command
            // rebuilds the engine.
            if (tts != null && ttsReady && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    tts.getVoice().getLocale().getLanguage().equals(new Locale(language).getLanguage())) {
                try {

                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                    Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.notification_playing), Toast.LENGTH_SHORT).show();
                    new AnalyticsTracker().trackEvent((Application) getApplication(), "SpeechEvent",
                            "NotifStart");
                } catch (Exception e) {
                    ErrorReporter.report(e, getApplicationContext());
                    e.printStackTrace();
                }
            } else {
                // Otherwise the engine is rebuilt for the requested language, and speech starts
                // only after the new engine's init callback, which marks it ready.
                tts.shutdown();
                ttsReady = false;

                tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        final Locale locale = new Locale(language);

                        try {

                            // isLanguageAvailable returns a negative code when the language data
                            // is missing or the language is not supported; zero or above means it
                            // can be used.
                            if (tts.isLanguageAvailable(locale) >= 0) {
                                //code to set tts to this language
                                tts.setLanguage(locale);
                                ttsReady = true;
                                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.notification_playing), Toast.LENGTH_SHORT).show();
                                new AnalyticsTracker().trackEvent((Application) getApplication(), "SpeechEvent",
                                        "NotifStart");
                            } else {
                                // ttsReady stays false here, so the next play command rebuilds the
                                // engine and checks again.
                                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.lang_missing), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            ErrorReporter.report(e, getApplicationContext());
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            ErrorReporter.report(new Exception("SpeechException", e), getApplicationContext());

            e.printStackTrace();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Releases the engine when the service ends; a failure here is only printed.
            tts.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
