/*
 * A singleton around TextToSpeech that speaks text in Chinese when the broadcast setting is on.
 * Engine setup is asynchronous: onInitStatus sets locale, pitch and rate later, and
 * languageSupported starts true, so speak calls made before init still reach the engine.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import app.database.SettingsStore;

import java.util.Locale;

public class SpeechHelper {
    private Context appContext;
    private TextToSpeech tts;
    private boolean languageSupported = true;
    private static SpeechHelper instance;

    private SpeechHelper(Context context) {
        // Keeping the application context stops the singleton from holding an Activity.
        appContext = context.getApplicationContext();
        tts = new TextToSpeech(appContext, new TextToSpeech.OnInitListener(){
            public void onInit(int status) {
                onInitStatus(status);
            }
        });
    }

    public static SpeechHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (SpeechHelper.class) {
                if (instance == null) {
                    instance = new SpeechHelper(context);
                }
            }
        }
        return instance;
    }

    private void onInitStatus(int status) {
        if (status == TextToSpeech.SUCCESS) {
            //设置朗读语言
            int supported = tts.setLanguage(Locale.CHINA);
            tts.setPitch(1.2f);
            tts.setSpeechRate(1.2f);
            // Missing or unsupported Chinese voice data makes speak show a short toast instead of
            // speaking.
            if (supported == TextToSpeech.LANG_MISSING_DATA
                    || supported == TextToSpeech.LANG_NOT_SUPPORTED) {
                languageSupported = false;
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void speak(String text) {
        if (SettingsStore.getInstance().isSpeakBroadcast()) {
            if (!languageSupported) {
                Toast.makeText(appContext, "暂不支持", Toast.LENGTH_SHORT).show();
                return;
            }
            // QUEUE_ADD puts the text behind any utterance in progress instead of interrupting it;
            // this four-argument speak needs API 21.
            tts.speak(text, TextToSpeech.QUEUE_ADD, null,
                    null);
        }
    }

}
