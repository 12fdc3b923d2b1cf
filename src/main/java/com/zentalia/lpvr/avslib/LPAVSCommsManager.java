/*
 * Bridges the native SIP user agent and the rest of the SDK. The constructor registers this object
 * as the agent's listener and starts the agent once the account is valid. Directives from AVS flow
 * down through handleDirective, and the agent's callbacks flow back up as AVS events, call-type
 * notifications, player muting and native dials. The call controls only forward to the JNI object,
 * so they act on whatever call the agent currently holds.
 */
package com.zentalia.lpvr.avslib;

import android.content.Intent;
import android.net.Uri;

import com.zentalia.comms.LPAVSCallTypeStateListener;
import com.zentalia.comms.LPAVSCommsJNI;
import com.zentalia.comms.LPAVSCommsListener;
import com.zentalia.comms.SipUserAgentStateInfo;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.lpvrbean.CallEntity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Alexa calling: it listens to the SIP user agent (LPAVSCommsJNI), turns its states into call types
 * for the app, hands its events to AVS and places the phone calls it asks for.
 */
public class LPAVSCommsManager implements LPAVSCommsListener {
    private static final String TAG = "LPAVSCommsManager";
    private final LPAVSManager mManager;
    private final LPAVSCommsJNI mCommsJNI;
    private LPAVSCallTypeStateListener mCallTypeStateListener;

    LPAVSCommsManager(LPAVSManager manager) {
        mManager = manager;
        mCommsJNI = LPAVSCommsJNI.get();
        // The listener is registered before the agent starts, so no callback from startComms is
        // missed; with an account that is not yet valid, startUserAgent has to be called later.
        mCommsJNI.setLPAVSCommsListener(this);
        if (manager.getAccount().getState() == LPAlexaAccount.STATE_VALID) {
            startUserAgent();
        }
    }

    /** Starts the SIP user agent of the logged-in account. */
    void startUserAgent() {
        // The agent gets a comms folder under the app's private files directory as its working
        // path.
        mCommsJNI.initComms(new File(mManager.getContext().getFilesDir(), "comms").getPath(), "phone", "comms.alexa");
        mCommsJNI.startComms("127.0.0.1");
    }

    public void setLPAVSCallTypeStateListener(LPAVSCallTypeStateListener listener) {
        mCallTypeStateListener = listener;
    }

    public void acceptCall() {
        mCommsJNI.acceptCommsCall();
    }

    public void stopCall() {
        mCommsJNI.stopCommsCall();
    }

    public void muteOther() {
        mCommsJNI.commsMuteOther();
    }

    public void unmuteOther() {
        mCommsJNI.commsUnmuteOther();
    }

    public void muteSelf() {
        mCommsJNI.commsMuteSelf();
    }

    public void unmuteSelf() {
        mCommsJNI.commsUnmuteSelf();
    }

    /** An Alexa.Comms directive from AVS, for the SIP user agent. */
    void handleDirective(String name, String payload) {
        mCommsJNI.handleCommsDirective(name, payload);
    }

    @Override
    public void onSendEvent(String nameSpace, String name, String payload) {
        try {
            // The agent hands the payload as a JSON string; a payload that does not parse is
            // logged and the event is dropped, not sent.
            mManager.sendEvent(nameSpace, name, new JSONObject(payload));
        } catch (JSONException e) {
            Logger.error(TAG, "event " + name + ": " + e.getMessage());
        }
    }

    @Override
    public void onStateUpdated(SipUserAgentStateInfo info) {
        // Read once into a local so that a listener swapped on another thread cannot change
        // between the null check and the calls below.
        LPAVSCallTypeStateListener listener = mCallTypeStateListener;
        if (listener == null || info == null) {
            return;
        }
        CallEntity callEntity = new CallEntity(info.getCallId(), info.getDisplayName());
        // Matched by prefix: any state named with an INBOUND or OUTBOUND prefix counts, only an
        // exact ACTIVE is active, and every other state, unknown ones included, reports no call.
        String state = String.valueOf(info.getState());
        if (state.startsWith("INBOUND")) {
            listener.onLPAVSCallTypeInbounding(callEntity);
        } else if (state.startsWith("OUTBOUND")) {
            listener.onLPAVSCallTypeOutbounding(callEntity);
        } else if ("ACTIVE".equals(state)) {
            listener.onLPAVSCallTypeActive(callEntity);
        } else {
            listener.onLPAVSCallTypeNone();
        }
    }

    @Override
    public void onAcquireCommunicationsChannelFocus(int callType) {
        // For any call type, Alexa's audio is silenced through the player's mute flag while the
        // call holds the channel; the release clears the flag and restores the stored volume.
        mManager.getPlayer().mute(true);
    }

    @Override
    public void onReleaseCommunicationsChannelFocus(int callType) {
        mManager.getPlayer().mute(false);
    }

    @Override
    public void onLogWrite(int logLevel, String message) {
    }

    @Override
    public void onNativeCallDial(String number) {
        // ACTION_CALL dials at once and needs the CALL_PHONE permission; NEW_TASK is required
        // because the manager's context is the application context, not an activity.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mManager.getContext().startActivity(intent);
    }
}
