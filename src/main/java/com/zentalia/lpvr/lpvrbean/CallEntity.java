/*
 * Immutable pair of a call's id and its display name, both set once in the constructor and read
 * back unchanged.
 */
package com.zentalia.lpvr.lpvrbean;

/**
 * The call that a call-type change is about.
 */
public class CallEntity {
    private final String callId;
    private final String displayName;

    public CallEntity(String callId, String displayName) {
        this.callId = callId;
        this.displayName = displayName;
    }

    public String getCallId() {
        return callId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
