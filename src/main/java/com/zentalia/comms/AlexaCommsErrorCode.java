package com.zentalia.comms;

public enum AlexaCommsErrorCode {
    AC_SUCCESS(0),
    AC_FAILURE(1);

    private final int value;

    AlexaCommsErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
