/*
 * Connects the kit over the SPP link and runs device information, FM, reconnect and a firmware
 * update across it. startHost picks the protocol type before building the host, which makes
 * getBtManager return an SppManager. connectOverSpp goes through power-on, bonding, scanning, a2dp
 * and connecting by address, then polls until the connection state reads 0. Both tests start from
 * that connection.
 */
package com.solvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvovo.host.AppHost;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.spp.SppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The car kit over SPP: protocol type 3, before the app's modules are made. */
@RunWith(RobolectricTestRunner.class)
public class SppTest extends HostBase {
    @Before
    @Override
    public void startHost() {
        // Because this method overrides HostBase's @Before method of the same name, JUnit runs
        // only this version. The host is built once, with the SPP type already set.
        LPAVSManager.getInstance(RuntimeEnvironment.getApplication()).setProtocolType(3);
        host = new AppHost(null).start();
    }

    private void connectOverSpp() throws Exception {
        run("kit on", "kit bond", "LPAVSBTManagerRN.scan", "kit a2dp", "LPAVSBTManagerRN.connectPeripheralWithUUID \"00:11:22:33:44:55\"");
        // Polls in 100 ms waits, up to 50 times, until the last state event reads 0. If the kit
        // never connects, the loop just ends and the later asserts fail.
        for (int i = 0; i < 50 && !"event LPVSBTManagerStateChangeNotify: 0".equals(last("event LPVSBTManagerStateChangeNotify")); i++) {
            run("wait 100");
        }
    }

    @Test
    public void kitConnectsOverRfcommAndReTryReconnects() throws Exception {
        assertTrue(LPAVSManager.getInstance(host.application()).getBtManager() instanceof SppManager);
        connectOverSpp();
        run("LPAVSBTManagerRN.getDeviceInformation cb", "LPAVSBTManagerRN.changeFM \"90.1\"", "LPAVSBTManagerRN.getFM", "wait 200");
        assertEquals("event LPVSBTManagerStateChangeNotify: 0", last("event LPVSBTManagerStateChangeNotify"));
        assertTrue(last("callback").contains("\"DeviceName\":\"BTSmart\""));
        // changeFM and getFM together must produce two FM events carrying "90.1".
        assertEquals(2, lines("event LPVSFMChange: \"90.1\"").size());
        // After disconnect, reTry has to reconnect within 2000 ms. The state ends at 0, and state
        // 1 appears twice over the whole test.
        run("LPAVSBTManagerRN.disconnect", "LPAVSBTManagerRN.reTry", "wait 2000");
        assertEquals("event LPVSBTManagerStateChangeNotify: 0", last("event LPVSBTManagerStateChangeNotify"));
        assertEquals(2, lines("event LPVSBTManagerStateChangeNotify: 1").size());
    }

    @Test
    public void besChipTakesTheImageInItsFraming() throws Exception {
        // Unlike the beken test, the hardware command names no chip, and the published build has
        // an empty chip field.
        run("kit hardware");
        connectOverSpp();
        host.cloud().publishFirmware("btsmart", "", "3.4", "0", 4096);
        run("LPAVSOTAManagerRN.start");
        // Polls in 500 ms steps, up to 100 times, until an update result event appears, whether
        // success or failure.
        for (int i = 0; i < 100 && last("event LPAVSOTAUpdate") == null; i++) {
            run("wait 500");
        }
        assertEquals("event LPAVSOTAUpdateSuccessNotify: true", last("event LPAVSOTAUpdate"));
    }
}
