/*
 * Tests call handling in the comms module against the host's fake AVS. Each test logs into Alexa
 * first. directive() queues a PhoneCallController directive and triggers a recognize request that
 * the fake service answers with it. The tests then drive LPAVSCommsManagerRN and check the
 * call-state events, callbacks and Alexa.Comms messages the app sends to the cloud. endCall stops
 * any call after every test.
 */
package com.solvovo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CommsTest extends HostBase {

    @Before
    public void setUp() throws Exception {
        // JUnit runs the superclass @Before first, so HostBase has already started the host when
        // this login runs.
        loginAlexa();
    }

    /** The SIP user agent keeps its call for the process: it ends with the test. */
    @After
    public void endCall() throws Exception {
        // Runs before HostBase.stopHost, since subclass @After methods come first; the wait lets
        // the stop finish while the host is still up.
        run("LPAVSCommsManagerRN.stopCall", "wait 200");
    }

    /** AVS sends an Alexa.Comms directive with the answer to the next request. */
    private void directive(String name, String payload) throws Exception {
        // A 200 ms tone on the mic followed by startRecognize makes the app send a
        // SpeechRecognizer request.
        run("avs directive {\"header\":{\"namespace\":\"Alexa.Comms.PhoneCallController\",\"name\":\"" + name + "\"},\"payload\":" + payload + "}",
                "mic tone 200", "LPAVSManagerRN.startRecognize");
        // Polls in 50 ms steps, at most 100 times (5 s), until that request is logged, then waits
        // 2 s for the directive to be handled.
        for (int i = 0; i < 100 && lines("cloud avs SpeechRecognizer").isEmpty(); i++) {
            host.advance(50);
        }
        run("wait 2000");
    }

    @Test
    public void incomingCallIsAcceptedAndEnded() throws Exception {
        directive("IncomingCall", "{\"displayName\":\"Bob\"}");
        run("LPAVSCommsManagerRN.getCallState cb", "LPAVSCommsManagerRN.acceptCall", "wait 200", "LPAVSCommsManagerRN.stopCall", "wait 200",
                "LPAVSCommsManagerRN.getCallState cb");
        // The incoming call yields type 2, acceptCall type 3, and stopCall type 0 with a one-space
        // display name. Each of the three changes sends one CallStateChanged.
        assertEquals(List.of("event LPAVSCommsManagerSipUserCallTypeState: {\"displayName\":\"Bob\",\"type\":2}",
                "event LPAVSCommsManagerSipUserCallTypeState: {\"displayName\":\"Bob\",\"type\":3}",
                "event LPAVSCommsManagerSipUserCallTypeState: {\"displayName\":\" \",\"type\":0}"), lines("event LPAVSCommsManagerSipUserCallTypeState"));
        assertEquals(List.of("callback LPAVSCommsManagerRN.getCallState: [2]", "callback LPAVSCommsManagerRN.getCallState: [0]"),
                lines("callback LPAVSCommsManagerRN"));
        assertEquals(3, lines("cloud avs Alexa.Comms.PhoneCallController.CallStateChanged").size());
    }

    @Test
    public void muteCallsReachTheActiveCallOnly() throws Exception {
        run("LPAVSCommsManagerRN.muteSelf", "wait 200");
        // Muting while no call exists must send nothing to the cloud.
        assertEquals(0, lines("cloud avs Alexa.Comms").size());
        directive("IncomingCall", "{\"displayName\":\"Bob\"}");
        run("LPAVSCommsManagerRN.acceptCall", "wait 200", "LPAVSCommsManagerRN.muteSelf", "wait 200", "LPAVSCommsManagerRN.muteOther", "wait 200",
                "LPAVSCommsManagerRN.unmuteSelf", "wait 200", "LPAVSCommsManagerRN.unmuteOther", "wait 200");
        // Reduces each Alexa.Comms message to its selfMuted/otherMuted pair. The two false/false
        // entries come before any mute, and then each call flips one flag.
        List<String> flags = lines("cloud avs Alexa.Comms").stream().map(l -> l.replaceAll(".*(\"selfMuted\":\\w+,\"otherMuted\":\\w+).*", "$1"))
                .collect(Collectors.toList());
        assertEquals(List.of("\"selfMuted\":false,\"otherMuted\":false", "\"selfMuted\":false,\"otherMuted\":false",
                "\"selfMuted\":true,\"otherMuted\":false", "\"selfMuted\":true,\"otherMuted\":true",
                "\"selfMuted\":false,\"otherMuted\":true", "\"selfMuted\":false,\"otherMuted\":false"), flags);
    }

    @Test
    public void phoneCallsAreDialledAndHungUpWithThePermissionAskedFor() throws Exception {
        directive("DialNative", "{\"number\":\"555\"}");
        run("started");
        // DialNative must start a CALL intent for the number and report type 1 with the number as
        // the display name.
        assertEquals(1, lines("started tel:555#Intent;action=android.intent.action.CALL;").size());
        assertEquals(List.of("event LPAVSCommsManagerSipUserCallTypeState: {\"displayName\":\"555\",\"type\":1}"),
                lines("event LPAVSCommsManagerSipUserCallTypeState"));
        // With ANSWER_PHONE_CALLS denied, ending the native call must ask the host's activity for
        // that permission alone.
        shadowOf(host.application()).denyPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        run("LPAVSCommsManagerRN.stopCall", "wait 300");
        assertArrayEquals(new String[]{Manifest.permission.ANSWER_PHONE_CALLS},
                shadowOf(host.activity().get()).getLastRequestedPermission().requestedPermissions);
    }
}
