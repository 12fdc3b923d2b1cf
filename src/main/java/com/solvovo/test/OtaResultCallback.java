package com.solvovo.test;

/**
 * The outcome of one OTA test command: a code (0 success) and its description.
 */
public interface OtaResultCallback {
    void result(int code, String result);
}
