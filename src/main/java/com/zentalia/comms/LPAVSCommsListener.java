/*
 * Callbacks from the comms layer: events to send, SIP state updates, channel focus per call type,
 * log lines and native dial requests.
 */
package com.zentalia.comms;

public interface LPAVSCommsListener {
    void onSendEvent(String nameSpace, String name, String payload);

    void onStateUpdated(SipUserAgentStateInfo sipUserAgentStateInfo);

    void onAcquireCommunicationsChannelFocus(int callType);

    void onReleaseCommunicationsChannelFocus(int callType);

    void onLogWrite(int logLevel, String message);

    void onNativeCallDial(String number);
}
