package com.zentalia.comms;

/**
 * What the SIP user agent asks of the phone's own call.
 */
public class NativeCallContext {
    private final String number;

    public NativeCallContext(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return "NativeCallContext{number=" + number + "}";
    }
}
