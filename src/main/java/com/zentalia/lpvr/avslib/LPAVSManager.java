/*
 * Holds the singleton that ties the SDK together. It keeps lazily built collaborators, a list of
 * AVSListeners, and a speech state that runs idle, listening, processing, speaking and back to
 * idle. A request starts in beginRequest, which claims the listening state. Its audio then comes
 * from the phone microphone through capture, or from the car kit through trigger and
 * decodeAudioData, and goes to recognize. recognize sends it on a pooled thread, and
 * handleDirectives carries out the answer on the main thread; a speech directive holds the state
 * until the player reports the end of speech.
 */
package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.zentalia.log.Logger;
import com.zentalia.lpvr.blelib.ble.BleManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.spp.SppManager;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.lpvrbean.LPDeviceConfiguration;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate2;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSListTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSLocalSearchListTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSWeatherTemplate;
import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;
import com.zentalia.lpvr.lpvrlistener.AVSDebugListener;
import com.zentalia.lpvr.lpvrlistener.AVSListener;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import trulyhandsfree.WakeWordEngine;

/**
 * The SDK's entry point: it holds the device configuration and protocol type that the application
 * hands in, and the Bluetooth manager, player, Alexa account and comms manager of the app; it runs the
 * voice requests (the phone's microphone, the car kit's triggers and audio, the wake word) through AVS
 * and carries out AVS's directives. Protocol type 3 takes the SPP manager, the others the BLE one;
 * type 4 listens for the wake word on the phone.
 */
public class LPAVSManager {
    private static final String TAG = "LPAVSManager";
    public static final int SPEECH_STATE_IDLE = 0;
    public static final int SPEECH_STATE_LISTENING = 1;
    public static final int SPEECH_STATE_PROCESSING = 2;
    public static final int SPEECH_STATE_SPEAKING = 3;
    public static final int SPEECH_STATE_ERROR = 4;

    private static LPAVSManager mInstance;
    private final Context mContext;
    private List<LPDeviceConfiguration> mLPDeviceConfiguration;
    private String mClientid;
    private int mProtocolType;
    private LPAVSBTManager mBtManager;
    private LPAVSPlayer mPlayer;
    private LPAlexaAccount mAccount;
    private LPAVSCommsManager mCommsManager;
    private final List<AVSListener> mAVSListeners = new CopyOnWriteArrayList<>();
    private AVSDebugListener mAVSDebugListener;
    private boolean mSwitchDebug;
    /**
     * Volatile because beginRequest writes it under the lock from microphone and pool threads,
     * while getSpeechState reads it without the lock.
     */
    private volatile int mSpeechState = SPEECH_STATE_IDLE;
    private AlexaProfile mAlexaProfile;
    /**
     * Sent as the profile field of each Recognize event.
     */
    private String mProfile = "NEAR_FIELD";
    /**
     * Volatile so a change is seen by whichever thread delivers the next trigger.
     */
    private volatile boolean mFWMute;
    /**
     * At 16 kHz each millisecond is 16 samples, which is why capture multiplies the millisecond
     * limits by 16.
     */
    private static final int SAMPLE_RATE = 16000;
    /**
     * RMS amplitude of a 100 ms block above which the block counts as speech, about -30 dBFS on
     * the 16-bit scale (20·log10(1000/32768) ≈ -30.3).
     */
    private static final int SPEECH_RMS = 1000;
    private static final int END_SILENCE_MS = 700;
    private static final int NO_SPEECH_MS = 5000;
    private static final int MAX_RECORD_MS = 10000;
    /**
     * Quiet gap after the last kit frame that ends a kit request.
     */
    private static final long DEVICE_END_MS = 500;
    /** The locales of LPAVSManagerRN's lp_avs_settings_local, in their order. */
    private static final String[] LOCALES = {"en-US", "en-CA", "en-GB", "en-IN", "de-DE", "ja-JP", "fr-FR", "es-MX", "es-ES", "en-AU"};
    /**
     * Maps a TemplateRuntime payload's type to the bean class that Gson parses it into;
     * RenderPlayerInfo is chosen by directive name instead.
     */
    private static final Map<String, Class<? extends LPAVSMessage>> TEMPLATES = new HashMap<>();

    static {
        TEMPLATES.put("BodyTemplate1", LPAVSBodyTemplate1.class);
        TEMPLATES.put("BodyTemplate2", LPAVSBodyTemplate2.class);
        TEMPLATES.put("ListTemplate1", LPAVSListTemplate1.class);
        TEMPLATES.put("WeatherTemplate", LPAVSWeatherTemplate.class);
        TEMPLATES.put("LocalSearchListTemplate1", LPAVSLocalSearchListTemplate1.class);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AvsClient mAvsClient;
    private LPAVSAlerts mAlerts;
    private Thread mWakeWordThread;
    private volatile ByteArrayOutputStream mDeviceAudio;
    private volatile String mDeviceFormat;

    private LPAVSManager(Context context) {
        // The application context is kept so the process-wide singleton never holds an activity.
        mContext = context.getApplicationContext();
    }

    /**
     * The first caller's context wins; the contexts of later calls are ignored.
     */
    public static synchronized LPAVSManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LPAVSManager(context);
        }
        return mInstance;
    }

    public Context getContext() {
        return mContext;
    }

    public void setLPDeviceConfiguration(List<LPDeviceConfiguration> lpDeviceConfiguration, String clientid) {
        mLPDeviceConfiguration = lpDeviceConfiguration;
        mClientid = clientid;
    }

    public List<LPDeviceConfiguration> getLPDeviceConfiguration() {
        return mLPDeviceConfiguration;
    }

    public String getClientid() {
        return mClientid;
    }

    public void setProtocolType(int protocolType) {
        mProtocolType = protocolType;
    }

    public int getProtocolType() {
        return mProtocolType;
    }

    public synchronized LPAVSBTManager getBtManager() {
        if (mBtManager == null) {
            // The transport is picked once, on first use, so setProtocolType must come before the
            // first call; type 3 gets SPP and every other value gets BLE.
            mBtManager = mProtocolType == 3 ? new SppManager(mContext) : new BleManager(mContext);
        }
        return mBtManager;
    }

    public synchronized LPAVSPlayer getPlayer() {
        if (mPlayer == null) {
            mPlayer = new LPAVSPlayer(mContext, this);
        }
        return mPlayer;
    }

    public synchronized LPAlexaAccount getAccount() {
        if (mAccount == null) {
            mAccount = new LPAlexaAccount(mContext, this);
        }
        return mAccount;
    }

    public synchronized LPAVSCommsManager getCommsManager() {
        if (mCommsManager == null) {
            mCommsManager = new LPAVSCommsManager(this);
        }
        return mCommsManager;
    }

    public void registerAVSListener(AVSListener listener) {
        // Null and already registered listeners are ignored; the copy-on-write list lets loops
        // iterate on the main thread while another thread registers.
        if (listener != null && !mAVSListeners.contains(listener)) {
            mAVSListeners.add(listener);
        }
    }

    public void setAVSDebugListener(AVSDebugListener listener) {
        mAVSDebugListener = listener;
    }

    public AVSDebugListener getAVSDebugListener() {
        return mAVSDebugListener;
    }

    public void setSwitchDebug(boolean switchDebug) {
        mSwitchDebug = switchDebug;
    }

    public boolean isSwitchDebug() {
        return mSwitchDebug;
    }

    public void setAlexaProfile(AlexaProfile alexaProfile) {
        mAlexaProfile = alexaProfile;
    }

    public AlexaProfile getAlexaProfile() {
        return mAlexaProfile;
    }

    /** The ASR profile of the requests: NEAR_FIELD, or FAR_FIELD for a device that says so. */
    public void setProfile(String profile) {
        mProfile = profile;
    }

    public String getProfile() {
        return mProfile;
    }

    public int getSpeechState() {
        return mSpeechState;
    }

    synchronized void setSpeechState(int speechState) {
        mSpeechState = speechState;
        for (AVSListener listener : mAVSListeners) {
            listener.zentaLiaAVSSpeechStateChange(speechState);
        }
    }

    /** With protocol type 4, listens on the phone's microphone and starts a request when the wake word is heard. */
    public synchronized void initTrulyHandsfree() {
        // Only one wake-word thread is ever started, and only with protocol type 4; with any other
        // type the call does nothing.
        if (mWakeWordThread != null || mProtocolType != 4) {
            return;
        }
        mWakeWordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                WakeWordEngine engine = new WakeWordEngine(300);
                AudioRecord record = openMicrophone();
                // SAMPLE_RATE / 10 is 1600 samples, so each read is 100 ms of audio.
                short[] block = new short[SAMPLE_RATE / 10];
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        int n = record.read(block, 0, block.length);
                        // A wake word heard while a request is listening or processing is dropped
                        // because beginRequest refuses. Otherwise the request is captured on this
                        // same thread and recorder, so no wake word is heard until that request's
                        // audio has been captured.
                        if (n > 0 && engine.process(block, n) && beginRequest()) {
                            Logger.info(TAG, "wake word");
                            // stopWhenDone is false, so the microphone keeps recording and the
                            // loop can listen again at once.
                            capture(record, false);
                        }
                    }
                } finally {
                    // Frees the microphone when the loop ends through an interrupt or a read
                    // throws.
                    record.release();
                }
            }
        }, "TrulyHandsfree");
        mWakeWordThread.start();
    }

    private AudioRecord openMicrophone() {
        // At least SAMPLE_RATE bytes, which is 0.5 s of 16-bit mono audio, even when the platform
        // minimum is smaller.
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size);
        record.startRecording();
        return record;
    }

    /** Goes to listening unless a request runs; false when one does. */
    private synchronized boolean beginRequest() {
        // Speaking, error and idle all let a new request start; only listening and processing
        // block it.
        if (mSpeechState == SPEECH_STATE_LISTENING || mSpeechState == SPEECH_STATE_PROCESSING) {
            return false;
        }
        // Set directly under the lock so a second caller on another thread sees it at once; the
        // listeners hear of it later, on the main thread.
        mSpeechState = SPEECH_STATE_LISTENING;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setSpeechState(SPEECH_STATE_LISTENING);
                if (mAVSDebugListener != null) {
                    mAVSDebugListener.start();
                }
            }
        });
        return true;
    }

    public void updateLPAVSLocal(int index, final AvsSendEventCallback callback) {
        // Example: index 3 sends en-IN. An index outside 0 to 9 fails at once on the calling
        // thread, while a valid one reports on the main thread.
        if (index < 0 || index >= LOCALES.length) {
            callback.failure();
            callback.complete();
            return;
        }
        final String locale = LOCALES[index];
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                boolean accepted;
                try {
                    // Only the send itself decides success: any exception means failure, and the
                    // directives of the answer are not handled.
                    avs().send("Settings", "SettingsUpdated", new JSONObject().put("settings",
                            new JSONArray().put(new JSONObject().put("key", "locale").put("value", locale))), null);
                    accepted = true;
                } catch (Exception e) {
                    Logger.error(TAG, "locale " + locale + ": " + e.getMessage());
                    accepted = false;
                }
                final boolean ok = accepted;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            callback.success(0);
                        } else {
                            callback.failure();
                        }
                        // complete follows success or failure on both paths.
                        callback.complete();
                    }
                });
            }
        });
    }

    /** A request from the phone's microphone, which ends at the end of speech. */
    public void startRecognize() {
        // Nothing happens while a request is already listening or processing.
        if (!beginRequest()) {
            return;
        }
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                AudioRecord record = openMicrophone();
                try {
                    // stopWhenDone is true, so capture stops the recorder before the audio is
                    // sent; the finally then releases it even if capture throws.
                    capture(record, true);
                } finally {
                    record.release();
                }
            }
        });
    }

    /**
     * Records until the end of speech: END_SILENCE_MS of quiet after speech, no speech in the first
     * NO_SPEECH_MS, or MAX_RECORD_MS in all. The level of each block goes to the listeners.
     */
    private void capture(AudioRecord record, boolean stopWhenDone) {
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        short[] block = new short[SAMPLE_RATE / 10];
        int recorded = 0;
        int quiet = 0;
        boolean speech = false;
        while (true) {
            int n = record.read(block, 0, block.length);
            // A failed or empty read ends the recording, and whatever was gathered is still sent.
            if (n <= 0) {
                break;
            }
            long sum = 0;
            for (int i = 0; i < n; i++) {
                // Summed as a long: a 1600-sample block at full scale gives about 1.7e12, far
                // beyond an int.
                sum += (long) block[i] * block[i];
                // Each sample is written low byte first, then high byte, which gives the
                // little-endian 16-bit PCM named in the format below.
                audio.write(block[i]);
                audio.write(block[i] >> 8);
            }
            double rms = Math.sqrt((double) sum / n);
            // Level in dBFS: an RMS of 1000 gives about -30.3 and full scale gives 0. Silence is
            // floored at RMS 1, about -90.3, so the log never sees zero.
            final float level = (float) (20 * Math.log10(Math.max(rms, 1) / 32768));
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AVSListener listener : mAVSListeners) {
                        listener.recordMeterLevel(level);
                    }
                }
            });
            recorded += n;
            // quiet counts samples since the last loud block and resets on any block above
            // SPEECH_RMS; speech stays true once any block has been loud.
            quiet = rms > SPEECH_RMS ? 0 : quiet + n;
            speech |= rms > SPEECH_RMS;
            // Limits in samples at 16 per ms: 11200 quiet samples after speech (seven silent 100
            // ms blocks), 80000 with no speech at all, or 160000 in any case.
            if ((speech && quiet >= END_SILENCE_MS * 16) || (!speech && recorded >= NO_SPEECH_MS * 16) || recorded >= MAX_RECORD_MS * 16) {
                break;
            }
        }
        if (stopWhenDone) {
            record.stop();
        }
        recognize(audio.toByteArray(), "AUDIO_L16_RATE_16000_CHANNELS_1");
    }

    /** Sends the request's audio to AVS and plays what it answers. */
    private void recognize(final byte[] audio, final String format) {
        // Listeners see the end of recording and the processing state before the network call
        // returns.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAVSDebugListener != null) {
                    mAVSDebugListener.StopRecord(audio.length);
                }
                setSpeechState(SPEECH_STATE_PROCESSING);
                if (mAVSDebugListener != null) {
                    mAVSDebugListener.recognizeAVS();
                }
            }
        });
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final AvsClient.Answer answer = avs().send("SpeechRecognizer", "Recognize",
                            new JSONObject().put("profile", mProfile).put("format", format), audio);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Without a speech directive to play, the request ends here; with one,
                            // it ends when the player's completion or error calls
                            // onSpeechFinished.
                            if (!handleDirectives(answer)) {
                                onSpeechFinished();
                            }
                        }
                    });
                } catch (Exception e) {
                    Logger.error(TAG, "Recognize failed: " + e.getMessage());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Both states are reported in turn, so listeners see the error and the
                            // state ends idle, open to a new request.
                            setSpeechState(SPEECH_STATE_ERROR);
                            setSpeechState(SPEECH_STATE_IDLE);
                        }
                    });
                }
            }
        });
    }

    synchronized AvsClient avs() {
        if (mAvsClient == null) {
            mAvsClient = new AvsClient(this);
        }
        return mAvsClient;
    }

    /** Sends an event off the main thread and handles the directives of its answer. */
    void sendEvent(final String namespace, final String name, final JSONObject payload) {
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Failures are only logged; the event is not retried.
                    final AvsClient.Answer answer = avs().send(namespace, name, payload, null);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleDirectives(answer);
                        }
                    });
                } catch (Exception e) {
                    Logger.error(TAG, namespace + "." + name + " failed: " + e.getMessage());
                }
            }
        });
    }

    /** Carries out AVS's directives in order, on the main thread; true when one of them is speech to play. */
    boolean handleDirectives(AvsClient.Answer answer) {
        boolean speaks = false;
        // Each directive is handled on its own: a JSONException in one is logged and the rest
        // still run, in the order AVS sent them.
        for (JSONObject directive : answer.directives) {
            try {
                JSONObject header = directive.getJSONObject("header");
                String namespace = header.getString("namespace");
                String name = header.getString("name");
                JSONObject payload = directive.optJSONObject("payload");
                // A directive without a payload gets an empty one, so the branches below can read
                // from it.
                payload = payload == null ? new JSONObject() : payload;
                Logger.info(TAG, "directive " + namespace + "." + name);
                if (namespace.startsWith("Alexa.Comms")) {
                    getCommsManager().handleDirective(name, payload.toString());
                } else if ("SpeechSynthesizer.Speak".equals(namespace + "." + name)) {
                    // The Speak url names a part of the answer as cid:ID; the prefix is stripped
                    // to look up that part's bytes, and a missing part means no speech.
                    byte[] audio = answer.audio.get(payload.getString("url").replaceFirst("^cid:", ""));
                    // OR-ed so that one playable speech among several directives is enough to keep
                    // the speaking state.
                    speaks |= audio != null && getPlayer().speak(audio, payload.optString("token"));
                } else if ("TemplateRuntime".equals(namespace)) {
                    Class<? extends LPAVSMessage> type = "RenderPlayerInfo".equals(name) ? LPAVSRenderPlayerInfo.class
                            : TEMPLATES.get(payload.optString("type"));
                    LPAVSMessage message = type == null ? null : GsonCore.fromJson(payload.toString(), type);
                    for (AVSListener listener : mAVSListeners) {
                        listener.zentaLiaAVSMessageCome(message);
                    }
                } else if ("Navigation.SetDestination".equals(namespace + "." + name)) {
                    DestinationBean destination = GsonCore.fromJson(payload.getJSONObject("destination").toString(), DestinationBean.class);
                    for (AVSListener listener : mAVSListeners) {
                        listener.lpAVSSetDestinationNotify(destination);
                    }
                } else if ("Navigation.CancelNavigation".equals(namespace + "." + name)) {
                    for (AVSListener listener : mAVSListeners) {
                        listener.lpAVSCancelNavigationNotify();
                    }
                } else if ("AudioPlayer".equals(namespace) || "Speaker".equals(namespace)) {
                    // Both namespaces go to the player with the answer's audio parts, so a cid:
                    // stream can be resolved there.
                    getPlayer().handleDirective(name, payload, answer.audio);
                } else if ("Alerts".equals(namespace)) {
                    alerts().handleDirective(name, payload);
                }
            } catch (JSONException e) {
                Logger.error(TAG, "bad directive " + directive + ": " + e.getMessage());
            }
        }
        return speaks;
    }

    void onSpeechStarted() {
        // Called by the player once the speech audio has started.
        setSpeechState(SPEECH_STATE_SPEAKING);
        if (mAVSDebugListener != null) {
            mAVSDebugListener.playBegin();
        }
    }

    void onSpeechFinished() {
        // Reached when the player finishes or fails the speech, or when an answer has no speech;
        // the state returns to idle.
        setSpeechState(SPEECH_STATE_IDLE);
        if (mAVSDebugListener != null) {
            mAVSDebugListener.complete();
        }
    }

    /** A trigger from the car kit: a request whose audio is the kit's frames, in the format it names. */
    public void trigger(String format, boolean needAck, byte[] ack) {
        Logger.info(TAG, "trigger " + format + " needAck " + needAck);
        // The mute is checked first, so a muted kit leaves the speech state untouched; a trigger
        // during a running request is dropped without an ack.
        if (mFWMute || !beginRequest()) {
            return;
        }
        if (needAck && ack != null) {
            // The ack goes out only after the request has been accepted.
            getBtManager().sendData(ack);
        }
        mDeviceFormat = format;
        mDeviceAudio = new ByteArrayOutputStream();
        // If no frame ever arrives, the timer still fires after 500 ms and an empty buffer is
        // sent.
        mHandler.postDelayed(mDeviceAudioEnd, DEVICE_END_MS);
    }

    /** An audio frame of the car kit (FF FF, sequence, audio): part of the request while one listens to the kit. */
    public void decodeAudioData(byte[] data, boolean audioFlag) {
        if (mAVSDebugListener != null) {
            mAVSDebugListener.receivedBleDataLength(data.length);
        }
        // Frames that arrive when no kit request is open, or that are no longer than the 3-byte
        // header, are dropped.
        if (mDeviceAudio != null && data.length > 3) {
            mDeviceAudio.write(data, 3, data.length - 3);
            mHandler.removeCallbacks(mDeviceAudioEnd);
            // Each frame pushes the end back, so the request ends 500 ms after the last frame;
            // frames every 100 ms keep it open with no upper limit.
            mHandler.postDelayed(mDeviceAudioEnd, DEVICE_END_MS);
        }
    }

    /** The kit's audio has stopped: the request goes to AVS. */
    private final Runnable mDeviceAudioEnd = new Runnable() {
        @Override
        public void run() {
            // The buffer is taken and cleared first, so frames that arrive after this point are
            // not added to the audio being sent.
            ByteArrayOutputStream audio = mDeviceAudio;
            mDeviceAudio = null;
            if (audio != null) {
                recognize(audio.toByteArray(), mDeviceFormat);
            }
        }
    };

    /** A button of the car kit: 1 play, 2 pause, 3 next, 4 previous. */
    public void musicController(byte command) {
        switch (command) {
            case 1:
                getPlayer().play();
                break;
            case 2:
                getPlayer().pause();
                break;
            case 3:
                getPlayer().next();
                break;
            case 4:
                getPlayer().previous();
                break;
            default:
                Logger.warning(TAG, "musicController " + command);
                break;
        }
    }

    /** The kit's microphone mute: while it is on, no trigger starts a request. */
    public void FWMuteStateChange(boolean mute) {
        // Only trigger reads it; requests from the phone's microphone or the wake word are not
        // blocked by it.
        mFWMute = mute;
    }

    public void stopAlert() {
        // Creates the alerts object first if none exists yet.
        alerts().stop();
    }

    synchronized LPAVSAlerts alerts() {
        if (mAlerts == null) {
            mAlerts = new LPAVSAlerts(this);
        }
        return mAlerts;
    }
}
