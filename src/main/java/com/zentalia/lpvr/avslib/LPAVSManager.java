package com.zentalia.lpvr.avslib;

import android.content.Context;

import com.zentalia.log.Logger;
import com.zentalia.lpvr.blelib.ble.BleManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.spp.SppManager;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.lpvrbean.LPDeviceConfiguration;
import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;
import com.zentalia.lpvr.lpvrlistener.AVSDebugListener;
import com.zentalia.lpvr.lpvrlistener.AVSListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's entry point: it holds the device configuration and protocol type that the application
 * hands in, and the Bluetooth manager, player, Alexa account and comms manager of the app.
 * Protocol types: 0 and 1 BLE kits without a microphone request, 2 a classic A2DP kit, 3 an SPP kit,
 * 4 the phone alone (wake word on the phone's microphone).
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
    private int mSpeechState = SPEECH_STATE_IDLE;
    private AlexaProfile mAlexaProfile;
    private String mProfile = "NEAR_FIELD";
    private boolean mFWMute;

    private LPAVSManager(Context context) {
        mContext = context.getApplicationContext();
    }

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
        if (listener != null && !mAVSListeners.contains(listener)) {
            mAVSListeners.add(listener);
        }
    }

    public List<AVSListener> getAVSListeners() {
        return mAVSListeners;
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

    void setSpeechState(int speechState) {
        mSpeechState = speechState;
        for (AVSListener listener : mAVSListeners) {
            listener.zentaLiaAVSSpeechStateChange(speechState);
        }
    }

    public void initTrulyHandsfree() {
        Logger.info(TAG, "initTrulyHandsfree");
    }

    public void updateLPAVSLocal(int index, AvsSendEventCallback callback) {
        callback.failure();
        callback.complete();
    }

    public void startRecognize() {
        Logger.info(TAG, "startRecognize");
    }

    public void trigger(String format, boolean needAck, byte[] ack) {
        Logger.info(TAG, "trigger " + format + " needAck " + needAck);
    }

    public void decodeAudioData(byte[] data, boolean audioFlag) {
        if (mAVSDebugListener != null) {
            mAVSDebugListener.receivedBleDataLength(data.length);
        }
    }

    public void musicController(byte command) {
        Logger.info(TAG, "musicController " + command);
    }

    public void FWMuteStateChange(boolean mute) {
        mFWMute = mute;
    }

    public void stopAlert() {
        Logger.info(TAG, "stopAlert");
    }
}
