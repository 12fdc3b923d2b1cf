/*
 * Debug hooks for the stages of a voice exchange, some carrying a length, duration or time.
 */
package com.zentalia.lpvr.lpvrlistener;

public interface AVSDebugListener {
    void start();

    void StopRecord(int audioDataLength);

    void playBegin();

    void recognizeAVS();

    void complete();

    void upLoaded(long time);

    void playbackStoped();

    void decodeData(int duration);

    void receivedBleDataLength(int length);
}
