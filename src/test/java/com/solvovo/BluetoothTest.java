/*
 * Tests the Bluetooth kit handling through the HostBase host. "kit ..." lines control a simulated
 * kit and LPAVSBTManagerRN lines call the module, while the asserts count or pick the event and
 * callback lines the host records. connectKit powers, bonds, scans and connects the kit at
 * 00:11:22:33:44:55, named BTSmart, which most tests need before anything else. Time passes
 * through "wait" lines or host.settle. Several tests use host.kit() to read the packets the app
 * wrote or to push raw notifications.
 */
package com.solvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvovo.host.CarKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends HostBase {

    @Test
    public void scanReportsEachNamedKitOfTheCustomerOnce() throws Exception {
        // Adds a kit with a null name and one named Other with a different third argument; neither
        // may show up in a discovery event.
        new CarKit(null, "00:11:22:33:44:60", 0x1234).power(true);
        new CarKit("Other", "00:11:22:33:44:70", 0x0999).power(true);
        // Switching the kit on a second time during the scan must not produce a second discovery
        // event or a second StartScan note.
        run("kit on", "LPAVSBTManagerRN.scan", "kit on", "LPAVSBTManagerRN.stopScan");
        assertEquals(1, count("event LPVSBTManagerDiscoverPeripheralsNotify: {\"name\":\"BTSmart\",\"identifier\":\"00:11:22:33:44:55\"}"));
        // Exactly one discovery event of any kind is allowed, so both extra kits are filtered out.
        assertEquals(1, host.output().stream().filter(l -> l.startsWith("event LPVSBTManagerDiscoverPeripheralsNotify")).count());
        assertEquals(1, count("event LPAVSMessageNoteNotify: {\"type\":\"normal\",\"message\":\"[BLE] StartScan\"}"));
        assertEquals(1, count("event LPAVSMessageNoteNotify: {\"type\":\"normal\",\"message\":\"[BLE] StopScan\"}"));
    }

    @Test
    public void unbondedKitAsksToPairThenConnectsAndDisconnects() throws Exception {
        // Without "kit bond" the kit is unbonded, so connecting must show the pair prompt and emit
        // no state 2 yet.
        run("kit on", "LPAVSBTManagerRN.scan", "LPAVSBTManagerRN.connectPeripheralWithUUID \"00:11:22:33:44:55\"");
        assertEquals(1, count("event LPVSBTManagerShowPairNotify: {\"name\":\"BTSmart\"}"));
        assertEquals(0, count("event LPVSBTManagerStateChangeNotify: 2"));
        // connectByPeripheralNotify carries on after the prompt. The state events must end with 2
        // then 0, and getState must then answer 0.
        run("LPAVSBTManagerRN.connectByPeripheralNotify", "wait 500", "LPAVSBTManagerRN.getState cb");
        String states = host.output().stream().filter(l -> l.startsWith("event LPVSBTManagerStateChangeNotify")).collect(Collectors.joining(","));
        assertTrue(states, states.endsWith("event LPVSBTManagerStateChangeNotify: 2,event LPVSBTManagerStateChangeNotify: 0"));
        assertEquals("callback LPAVSBTManagerRN.getState: [0]", last("callback"));
        run("LPAVSBTManagerRN.disconnect", "LPAVSBTManagerRN.getState cb");
        assertEquals("event LPVSBTManagerStateChangeNotify: 1", last("event LPVSBTManagerStateChangeNotify"));
        // reTry must start a new scan, which shows as a second StartScan note.
        run("LPAVSBTManagerRN.reTry");
        assertEquals(2, count("event LPAVSMessageNoteNotify: {\"type\":\"normal\",\"message\":\"[BLE] StartScan\"}"));
    }

    @Test
    public void pairCheckEndsAnUnknownKitAndLetsARegisteredOneConnect() throws Exception {
        // The kit reports A1B2C3, which the app sends to the cloud in a paircheck together with
        // the kit's address.
        run("kit uuid A1B2C3");
        connectKit();
        assertEquals(1, count("cloud paircheck 00:11:22:33:44:55 A1B2C3"));
        // While the cloud does not know the kit, the check ends the connection: one state 3 event,
        // then state 1 last.
        assertEquals("event LPVSBTManagerStateChangeNotify: 1", last("event LPVSBTManagerStateChangeNotify"));
        assertEquals(1, count("event LPVSBTManagerStateChangeNotify: 3"));
        // Once the cloud lists the address as valid, a new connect repeats the paircheck and ends
        // in state 0.
        run("cloud kit 00:11:22:33:44:55 valid", "LPAVSBTManagerRN.connectPeripheralWithUUID \"00:11:22:33:44:55\"", "wait 500");
        assertEquals(2, count("cloud paircheck 00:11:22:33:44:55 A1B2C3"));
        assertEquals("event LPVSBTManagerStateChangeNotify: 0", last("event LPVSBTManagerStateChangeNotify"));
    }

    @Test
    public void silentKitTimesOutAndTheReportReachesTheCloud() throws Exception {
        run("kit silent");
        connectKit();
        // A silent kit never answers. After 20 s of simulated time the last state is 6, and settle
        // lets exactly one feedback report with the timeout text reach the fake cloud.
        run("wait 20000");
        assertEquals("event LPVSBTManagerStateChangeNotify: 6", last("event LPVSBTManagerStateChangeNotify"));
        host.settle();
        assertEquals(1, host.cloud().feedback.size());
        assertTrue(host.cloud().feedback.get(0).contains("ble连接超时"));
    }

    @Test
    public void savedKitReconnectsWhenBluetoothComesOn() throws Exception {
        connectKit();
        run("bluetooth off", "LPAVSBTManagerRN.getState cb");
        assertEquals("callback LPAVSBTManagerRN.getState: [5]", last("callback"));
        // With GPS off, turning Bluetooth back on must still reconnect the saved kit within 1 s.
        // It must emit one reconnecting event and leave a dialog showing.
        run("gps off", "bluetooth on", "wait 1000", "LPAVSBTManagerRN.getState cb");
        assertEquals(1, count("event LPVSBTManagerReconnectingStateNotify: true"));
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals("callback LPAVSBTManagerRN.getState: [0]", last("callback"));
    }

    @Test
    public void deviceInformationIsUnknownUntilConnectedThenTheKits() throws Exception {
        run("LPAVSBTManagerRN.getDeviceInformation cb");
        // Before any connection the first argument is null, the name is empty, fm is "none", and
        // the other fields hold the placeholder.
        assertEquals("callback LPAVSBTManagerRN.getDeviceInformation: [null,{\"DeviceName\":\"\",\"MainVersion\":\"Unknow\",\"SubVersion\":\"Unknow\",\"dsp\":\"Unknow\",\"fm\":\"none\"}]", last("callback"));
        connectKit();
        run("LPAVSBTManagerRN.getDeviceInformation cb");
        // Once connected, name, both versions and fm come from the kit, while dsp keeps the
        // placeholder.
        assertEquals("callback LPAVSBTManagerRN.getDeviceInformation: [null,{\"DeviceName\":\"BTSmart\",\"MainVersion\":\"3.1\",\"SubVersion\":\"2\",\"dsp\":\"Unknow\",\"fm\":\"1.0\"}]", last("callback"));
    }

    @Test
    public void fmTransmitterIsSetReadAndTuned() throws Exception {
        connectKit();
        run("LPAVSBTManagerRN.changeFM \"88.7\"");
        assertEquals("88.7", host.kit().fm());
        assertEquals("event LPVSFMChange: \"88.7\"", last("event LPVSFMChange"));
        int sent = host.kit().packets().size();
        // A frequency that is not a number must send no packet, so the kit's packet count stays
        // unchanged.
        run("LPAVSBTManagerRN.changeFM \"abc\"");
        assertEquals(sent, host.kit().packets().size());
        // autoFM is expected to report 88.9. With getFM that makes three LPVSFMChange events in
        // all: 88.7, 88.9 and the read-back.
        run("LPAVSBTManagerRN.autoFM");
        assertEquals("event LPVSFMChange: \"88.9\"", last("event LPVSFMChange"));
        run("LPAVSBTManagerRN.getFM");
        assertEquals(3, host.output().stream().filter(l -> l.startsWith("event LPVSFMChange")).count());
    }

    @Test
    public void outputTypeIsAskedAndNotified() throws Exception {
        connectKit();
        run("LPAVSBTManagerRN.getDeviceOutputType cb");
        assertEquals("callback LPAVSBTManagerRN.getDeviceOutputType: [1]", last("callback"));
        run("kit output 2");
        assertEquals("event LPVSBTManagerOutputModeChangeNotify: 2", last("event"));
        // With replying off, the query gets no kit answer, so the callback cannot say 0 yet; after
        // a further 2 s it must arrive as 0.
        host.kit().replying = false;
        run("LPAVSBTManagerRN.getDeviceOutputType cb");
        assertFalse(last("callback").endsWith("[0]"));
        run("wait 2000");
        assertEquals("callback LPAVSBTManagerRN.getDeviceOutputType: [0]", last("callback"));
    }

    @Test
    public void otherAppHoldingTheKitIsShown() throws Exception {
        connectKit();
        run("kit otherapp");
        assertEquals(1, count("event LPVSBTManagerShowOtherAppConnectedNotify: 0"));
    }

    @Test
    public void packetsSharingOneNotificationAreSplit() throws Exception {
        connectKit();
        // Two runs of bytes back to back in one notification, identical except for their last
        // bytes 3 and 4; each must give its own output-mode event.
        host.kit().send(new byte[]{0x20, (byte) 0x80, 2, 0, 0, 3, 0x20, (byte) 0x80, 2, 0, 0, 4});
        host.settle();
        assertEquals(1, count("event LPVSBTManagerOutputModeChangeNotify: 3"));
        assertEquals(1, count("event LPVSBTManagerOutputModeChangeNotify: 4"));
    }

    @Test
    public void onlyFmRepliesToGetAndAutoAreForwarded() throws Exception {
        connectKit();
        for (int command : new int[]{0x20, 0x23, 0x22}) {
            // The same notification goes out once for each command byte 0x20, 0x23 and 0x22, with
            // only the two command positions changed. Just one of the three may become an FM
            // event, and its value must read 90.34.
            host.kit().send(new byte[]{0x00, 0x70, 0x0C, 0, 0x00, 0x70, 8, 0, (byte) command, (byte) 0x80, 2, 0, 0, 0, (byte) command, 90});
        }
        host.settle();
        assertEquals(1, host.output().stream().filter(l -> l.startsWith("event LPVSFMChange")).count());
        assertEquals(1, count("event LPVSFMChange: \"90.34\""));
    }

    @Test
    public void handshakeGivesUpAfterThreeUnansweredRequests() throws Exception {
        host.kit().replying = false;
        connectKit();
        run("wait 7000");
        // Counts written packets longer than four bytes whose fifth byte is 0x07. With the kit not
        // replying, exactly three must go out within 7 s before the state drops to 1.
        long asked = host.kit().packets().stream().filter(p -> p.length > 4 && p[4] == 0x07).count();
        assertEquals(3, asked);
        assertEquals("event LPVSBTManagerStateChangeNotify: 1", last("event LPVSBTManagerStateChangeNotify"));
    }
}
