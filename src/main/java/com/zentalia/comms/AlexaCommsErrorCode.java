/*
 * Result codes for comms operations, each carrying its numeric value; AC_SUCCESS is 0.
 */
package com.zentalia.comms;

public enum AlexaCommsErrorCode {
    AC_SUCCESS(0);

    private final int value;

    AlexaCommsErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
