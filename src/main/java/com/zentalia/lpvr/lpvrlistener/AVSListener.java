/*
 * Receives what the AVS side reports: template messages, the recording meter level, speech state
 * changes as an int, navigation set and cancel, and switches between recording and playback modes.
 */
package com.zentalia.lpvr.lpvrlistener;

import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;

public interface AVSListener {
    void zentaLiaAVSMessageCome(LPAVSMessage message);

    void recordMeterLevel(float currentLog);

    void zentaLiaAVSSpeechStateChange(int zentaliaAVSSpeechState);

    void lpAVSSetDestinationNotify(DestinationBean destinationBean);

    void lpAVSCancelNavigationNotify();

    void lpAvsRecorderModeRecord();

    void lpAvsRecorderModePlayback();
}
