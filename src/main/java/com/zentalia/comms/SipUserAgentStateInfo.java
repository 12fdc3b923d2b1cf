package com.zentalia.comms;

/**
 * A state update of the SIP user agent: its state (IDLE, INBOUND_RINGING, OUTBOUND_RINGING, ACTIVE,
 * STOPPED), the call and the other party's name, and the mute flags.
 */
public class SipUserAgentStateInfo {
    private final String state;
    private final String callId;
    private final String displayName;
    private final boolean selfMuted;
    private final boolean otherMuted;

    public SipUserAgentStateInfo(String state, String callId, String displayName, boolean selfMuted, boolean otherMuted) {
        this.state = state;
        this.callId = callId;
        this.displayName = displayName;
        this.selfMuted = selfMuted;
        this.otherMuted = otherMuted;
    }

    public String getState() {
        return state;
    }

    public String getCallId() {
        return callId;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return "SipUserAgentStateInfo{state=" + state + ", callId=" + callId + ", displayName=" + displayName
                + ", selfMuted=" + selfMuted + ", otherMuted=" + otherMuted + "}";
    }
}
