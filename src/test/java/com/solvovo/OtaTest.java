/*
 * Runs the firmware-update module through scripted host commands and checks the callbacks and
 * events it produces. Each test connects the kit with connectKit and puts a build on the cloud
 * with a "cloud firmware" command that gives a product, a chip and a new main and sub version. It
 * then calls LPAVSOTAManagerRN methods by name and reads the recorded output with last and
 * host.output. The kit itself reports version 3.1 / 2, so a cloud build of 3.2 / 0 counts as newer
 * and one of 3.1 / 2 does not. The build has to be on the cloud before check or start runs.
 */
package com.solvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReactApplicationContext;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class OtaTest extends HostBase {

    @Test
    public void checkFindsNewerFirmwareOfTheKit() throws Exception {
        connectKit();
        // Adding "cb" to a method call makes the host record a "callback <module.method>: [...]"
        // line. This test compares the whole line.
        run("cloud firmware btsmart actions 3.2 0", "LPAVSOTAManagerRN.check cb");
        assertEquals("callback LPAVSOTAManagerRN.check: [{\"state\":0,\"information\":{\"type\":\"firmware\",\"mainVersion\":\"3.1\",\"subVersion\":\"2\","
                + "\"newMainVersion\":\"3.2\",\"newSubVersion\":\"0\",\"releaseDate\":\"2026-12-01\",\"reboot\":true,"
                + "\"releaseNote\":{\"zh-Hans\":\"修复问题\",\"en\":\"Fixes\"}}}]", last("callback"));
        run("constants LPAVSOTAManagerRN");
        assertTrue(last("constants").contains("\"lp_avs_upgrading_check_state\":{"));
        assertTrue(last("constants").contains("\"lp_avs_upgrading_progress_state\":{"));
    }

    @Test
    public void wholeUpdateDownloadsTransfersRebootsAndSucceeds() throws Exception {
        connectKit();
        // getIsUpgrading comes straight after start with no wait in between, so the flag has to be
        // set by the time start returns.
        run("cloud firmware btsmart actions 3.2 0", "LPAVSOTAManagerRN.start", "LPAVSOTAManagerRN.getIsUpgrading cb");
        assertEquals("callback LPAVSOTAManagerRN.getIsUpgrading: [true]", last("callback"));
        // The 3000 ms wait lets the download, transfer and reboot finish. The same getters then
        // show the end state.
        run("wait 3000", "LPAVSOTAManagerRN.getIsUpgrading cb", "LPAVSBTManagerRN.getDeviceInformation cb");
        // Every progress event line is kept, and the text after ": " is parsed as a float.
        List<Float> progress = host.output().stream().filter(l -> l.startsWith("event LPAVSOTAUpdatingProgressNotify: "))
                .map(l -> Float.parseFloat(l.substring(l.indexOf(": ") + 2))).collect(Collectors.toList());
        // Progress may stay level but must not fall between events. With one event or none, the
        // loop does nothing.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        assertTrue(progress.contains(0.2f));
        assertEquals(1.0f, progress.get(progress.size() - 1), 0.0001f);
        // The prefix "event LPAVSOTAUpdate" matches both the success and the failed-error events
        // but not the "Updating" progress events. So this also shows that no failure came after
        // the success.
        assertEquals("event LPAVSOTAUpdateSuccessNotify: true", last("event LPAVSOTAUpdate"));
        assertTrue(last("callback LPAVSBTManagerRN.getDeviceInformation").contains("\"MainVersion\":\"3.2\",\"SubVersion\":\"0\""));
        assertEquals("callback LPAVSOTAManagerRN.getIsUpgrading: [false]", last("callback LPAVSOTAManagerRN.getIsUpgrading"));
    }

    @Test
    public void bekenChipTakesTheImageThroughDspCommands() throws Exception {
        // The chip is chosen before connecting, and the published build names the same chip, so
        // start has to take that chip's transfer path.
        run("kit hardware beken");
        connectKit();
        run("cloud firmware btsmart beken 3.3 1", "LPAVSOTAManagerRN.start", "wait 3000");
        assertEquals("event LPAVSOTAUpdateSuccessNotify: true", last("event LPAVSOTAUpdate"));
    }

    @Test
    public void connectedKitWithNewerFirmwareOnTheCloudIsOfferedTheUpdate() throws Exception {
        // This time the build is published before the kit connects. The can-upgrade notice
        // therefore has to come from the connection alone, without any check call.
        run("cloud firmware btsmart actions 3.2 0");
        connectKit();
        assertTrue(last("event LPAVSOTAManagerCanUpgradeNotify").contains("\"newMainVersion\":\"3.2\""));
        // while JS reloads (no active instance), the notice is dropped
        new LPAVSOTAManagerRN(new ReactApplicationContext(host.application()))
                .lpavsOTAManagerCanUpgradeNotify(new OtaNotifyEntity("3.1", "2", new OtaEntity()));
    }

    @Test
    public void kitDroppingDuringTheTransferFailsWithDisconnected() throws Exception {
        connectKit();
        // The 300 ms wait stops the kit part-way through the update. The failure event then
        // carries 4.0.
        run("cloud firmware btsmart actions 3.2 0", "LPAVSOTAManagerRN.start", "wait 300", "kit off");
        assertEquals("event LPAVSOTAUpdateFailedErrorNotify: 4.0", last("event LPAVSOTAUpdate"));
    }

    @Test
    public void stopEndsARunningUpdate() throws Exception {
        connectKit();
        // stop comes 300 ms into the update. The flag must read false at once, and 3000 ms later
        // the kit must still report main version 3.1, so nothing was installed.
        run("cloud firmware btsmart actions 3.2 0", "LPAVSOTAManagerRN.start", "wait 300", "LPAVSOTAManagerRN.stop",
                "LPAVSOTAManagerRN.getIsUpgrading cb", "wait 3000", "LPAVSBTManagerRN.getDeviceInformation cb");
        assertEquals("callback LPAVSOTAManagerRN.getIsUpgrading: [false]", last("callback LPAVSOTAManagerRN"));
        assertTrue(last("callback LPAVSBTManagerRN").contains("\"MainVersion\":\"3.1\""));
    }

    @Test
    public void failedDownloadFailsWithDownloadError() throws Exception {
        connectKit();
        // The build is published and then made unavailable before start. The download fails, and
        // the failure event carries 1.0.
        run("cloud firmware btsmart actions 3.2 0", "cloud firmware-gone", "LPAVSOTAManagerRN.start", "wait 500");
        assertEquals("event LPAVSOTAUpdateFailedErrorNotify: 1.0", last("event LPAVSOTAUpdate"));
    }

    @Test
    public void checkAnswersNoneForUnknownOrCurrentKitsAndErrorsWithoutHostOrDevice() throws Exception {
        run("LPAVSOTAManagerRN.check cb");
        assertEquals("callback LPAVSOTAManagerRN.check: [{\"state\":2,\"information\":{\"error\":\"mLpavsotaManager \\u003d\\u003d null\"}}]", last("callback"));
        connectKit();
        // A connected kit with nothing on the cloud gets state 1 and an empty information object.
        run("LPAVSOTAManagerRN.check cb");
        assertEquals("callback LPAVSOTAManagerRN.check: [{\"state\":1,\"information\":{}}]", last("callback"));
        // A build with the kit's own version 3.1 / 2 is not newer, so check answers state 1 again.
        run("cloud firmware btsmart actions 3.1 2", "LPAVSOTAManagerRN.check cb");
        assertEquals("callback LPAVSOTAManagerRN.check: [{\"state\":1,\"information\":{}}]", last("callback"));
        // ota_url points at a host under the reserved .invalid domain, which cannot resolve. The
        // lookup itself fails, giving state 2 with error 1 and no information key.
        run("setting ota_url http://ota.invalid/ota", "LPAVSOTAManagerRN.check cb");
        assertEquals("callback LPAVSOTAManagerRN.check: [{\"state\":2,\"error\":1}]", last("callback"));
    }
}
