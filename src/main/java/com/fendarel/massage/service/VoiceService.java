package com.fendarel.massage.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.fendarel.massage.MyApplication;
import com.fendarel.massage.R;
import com.fendarel.massage.bean.PositionBean;
import com.fendarel.massage.massager.model.ProgramBean;
import com.fendarel.massage.util.EventType;
import com.fendarel.massage.util.MyLogUtil;
import com.fendarel.massage.util.eventbus.EventBusEvent;
import com.fendarel.massage.util.eventbus.EventBusUtil;

import fenrolix.com.taxilibrary.utils.basic.PreferencesUtils;

import java.util.ArrayList;

/**
 * Voice control of the massager screen. While the screen is shown (startListening / stopListening,
 * bound through VoiceBinder) it listens with the platform SpeechRecognizer and turns the words it
 * hears into the EventBusEvents MassagerFragment4.onEvent handles (see toEvent).
 */
public class VoiceService extends Service {
    /** Level range of the massager. */
    private static final int MAX_LEVEL = 40;
    /** Position names in nameFlag order 1..10, with their images and server ids. */
    private static final int[] POSITION_NAMES = {R.string.position_jing, R.string.position_zhou,
            R.string.position_jian, R.string.position_xi, R.string.position_yao, R.string.position_tun,
            R.string.position_datui, R.string.position_xiaotui, R.string.position_geda, R.string.position_huai};
    private static final int[] POSITION_IMAGES = {R.drawable.position_jing, R.drawable.position_zhou,
            R.drawable.position_jian, R.drawable.position_xi, R.drawable.position_yao, R.drawable.position_tun,
            R.drawable.position_datui, R.drawable.position_xiaotui, R.drawable.position_geda, R.drawable.position_huai};
    private static final String CN_DIGITS = "零一二三四五六七八九";

    private final VoiceBinder mBinder = new VoiceBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SpeechRecognizer mRecognizer;
    private boolean mListening = false;
    private String[] mPositionNames;
    private String[] mStronger, mWeaker, mPause, mContinue, mStop;

    private final Runnable mListenRunnable = new Runnable() {
        @Override
        public void run() {
            listenOnce();
        }
    };

    /**
     * Hands the bound client this service.
     */
    public class VoiceBinder extends Binder {
        public VoiceService getService() {
            return VoiceService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPositionNames = new String[POSITION_NAMES.length];
        for (int i = 0; i < POSITION_NAMES.length; i++) {
            mPositionNames[i] = getString(POSITION_NAMES[i]).replace(" ", "").toLowerCase();
        }
        mStronger = getString(R.string.voice_stronger).split("\\|");
        mWeaker = getString(R.string.voice_weaker).split("\\|");
        mPause = getString(R.string.voice_pause).split("\\|");
        mContinue = getString(R.string.voice_continue).split("\\|");
        mStop = getString(R.string.voice_stop).split("\\|");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Starts listening, and keeps listening after each phrase until stopListening.
     */
    public void startListening() {
        if (mListening) {
            return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            MyLogUtil.e("VoiceService", "no speech recognizer on this device");
            return;
        }
        mListening = true;
        if (mRecognizer == null) {
            mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            mRecognizer.setRecognitionListener(new Listener());
        }
        listenOnce();
    }

    /**
     * Stops listening until the next startListening.
     */
    public void stopListening() {
        mListening = false;
        mHandler.removeCallbacks(mListenRunnable);
        if (mRecognizer != null) {
            mRecognizer.cancel();
        }
    }

    private void listenOnce() {
        if (!mListening || mRecognizer == null) {
            return;
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        mRecognizer.startListening(intent);
    }

    @Override
    public void onDestroy() {
        stopListening();
        if (mRecognizer != null) {
            mRecognizer.destroy();
            mRecognizer = null;
        }
        super.onDestroy();
    }

    /**
     * Sends the event of the first recognised phrase that means a command. A phrase that starts a
     * position marks the massager as started by voice (MyApplication.isUseXiaomei).
     */
    public void onWords(ArrayList<String> phrases) {
        int level = PreferencesUtils.getInt("MASSAGER_LAST_LEVEL", 0);
        for (String words : phrases) {
            EventBusEvent event = toEvent(words, level);
            if (event != null) {
                MyLogUtil.e("VoiceService", "heard " + words + " -> " + event.getCode());
                if (event.getCode() == EventType.TYPE_VOICE_START) {
                    MyApplication.setIsUseXiaomei(true);
                }
                EventBusUtil.sendEvent(event);
                return;
            }
        }
    }

    /**
     * The event these words ask for, or null when they mean nothing. In this order: stronger /
     * weaker (TYPE_VOICE_LEVEL_ADD / DEC with the current level moved by 2, kept in 0..40), stop,
     * pause, continue (TYPE_MASSAGE_STOP / PASUE / RESUME), a position's name (TYPE_VOICE_START
     * with its PositionBean), a level number 0..40 in digits or Chinese numerals
     * (TYPE_VOICE_LEVEL).
     *
     * @param words the recognised words
     * @param level the current level
     */
    public EventBusEvent toEvent(String words, int level) {
        if (words == null) {
            return null;
        }
        words = words.replace(" ", "").toLowerCase();
        if (containsAny(words, mStronger)) {
            return new EventBusEvent(EventType.TYPE_VOICE_LEVEL_ADD, Math.min(MAX_LEVEL, level + 2));
        }
        if (containsAny(words, mWeaker)) {
            return new EventBusEvent(EventType.TYPE_VOICE_LEVEL_DEC, Math.max(0, level - 2));
        }
        if (containsAny(words, mStop)) {
            return new EventBusEvent(EventType.TYPE_MASSAGE_STOP);
        }
        if (containsAny(words, mPause)) {
            return new EventBusEvent(EventType.TYPE_MASSAGE_PASUE);
        }
        if (containsAny(words, mContinue)) {
            return new EventBusEvent(EventType.TYPE_MASSAGE_RESUME);
        }
        for (int i = 0; i < mPositionNames.length; i++) {
            if (words.contains(mPositionNames[i])) {
                return new EventBusEvent(EventType.TYPE_VOICE_START, position(i));
            }
        }
        int number = parseNumber(words);
        if (number >= 0 && number <= MAX_LEVEL) {
            return new EventBusEvent(EventType.TYPE_VOICE_LEVEL, number);
        }
        return null;
    }

    /**
     * The position at this index of the local list (nameFlag index + 1, server id 3 * index + 1).
     */
    private PositionBean position(int index) {
        ProgramBean.DataBean.BuweiBean buwei = new ProgramBean.DataBean.BuweiBean();
        buwei.setId(3 * index + 1);
        buwei.setLanguage(String.valueOf(MyApplication.language));
        buwei.setName(getString(POSITION_NAMES[index]));
        buwei.setNameFlag(String.valueOf(index + 1));
        buwei.setImgRes(POSITION_IMAGES[index]);
        buwei.setPasteimgRes(POSITION_IMAGES[index]);
        return new PositionBean(buwei);
    }

    private static boolean containsAny(String words, String[] keys) {
        for (String key : keys) {
            if (!key.isEmpty() && words.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first number in the words: digits ("25"), or Chinese numerals up to 99 ("二十五", "十").
     * -1 when there is none.
     */
    static int parseNumber(String words) {
        for (int i = 0; i < words.length(); i++) {
            char c = words.charAt(i);
            if (Character.isDigit(c)) {
                int end = i;
                while (end < words.length() && Character.isDigit(words.charAt(end)) && end - i < 3) {
                    end++;
                }
                return Integer.parseInt(words.substring(i, end));
            }
            if (c == '十' || CN_DIGITS.indexOf(c) >= 0 || c == '两') {
                int value = 0, digit = -1;
                for (; i < words.length(); i++) {
                    c = words.charAt(i);
                    int d = c == '两' ? 2 : CN_DIGITS.indexOf(c);
                    if (d >= 0) {
                        digit = d;
                    } else if (c == '十') {
                        value += (digit < 0 ? 1 : digit) * 10;
                        digit = -1;
                    } else {
                        break;
                    }
                }
                return value + (digit < 0 ? 0 : digit);
            }
        }
        return -1;
    }

    private class Listener implements RecognitionListener {
        @Override
        public void onResults(Bundle results) {
            ArrayList<String> phrases = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (phrases != null) {
                onWords(phrases);
            }
            mHandler.postDelayed(mListenRunnable, 300);
        }

        @Override
        public void onError(int error) {
            // Silence and unmatched speech just start the next round; anything else (no
            // permission, no service) ends listening.
            if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                    || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                mHandler.postDelayed(mListenRunnable, 1000);
            } else {
                MyLogUtil.e("VoiceService", "recognizer error " + error);
                mListening = false;
            }
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
