/*
 * Callbacks for a call's phase: none, outgoing, incoming and active, each except the first with
 * the call's details.
 */
package com.zentalia.comms;

import com.zentalia.lpvr.lpvrbean.CallEntity;

public interface LPAVSCallTypeStateListener {
    void onLPAVSCallTypeNone();

    void onLPAVSCallTypeOutbounding(CallEntity callEntity);

    void onLPAVSCallTypeInbounding(CallEntity callEntity);

    void onLPAVSCallTypeActive(CallEntity callEntity);
}
