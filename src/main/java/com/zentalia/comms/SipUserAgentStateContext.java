package com.zentalia.comms;

/**
 * The SIP user agent's state as the context of AVS events.
 */
public class SipUserAgentStateContext {
    private final String state;

    public SipUserAgentStateContext(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    @Override
    public String toString() {
        return "SipUserAgentStateContext{state=" + state + "}";
    }
}
