/*
 * Checks that with protocol type 4 a request starts from microphone sound alone, with no
 * startRecognize call. The test sets the type, builds the host, logs in, approves in the browser
 * and plays a tone. It then waits for idle and expects one Recognize request and the speech states
 * "1230". The host is built and stopped by hand here rather than through HostBase.
 */
package com.solvovo;

import static org.junit.Assert.assertEquals;

import com.solvovo.host.AppHost;
import com.zentalia.lpvr.avslib.LPAVSManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WakeWordTest {
    private AppHost host;

    @After
    public void tearDown() {
        // The host is stopped before the SDK is reset, so the next test starts from a fresh SDK.
        host.stop();
        AppHost.resetSdk();
    }

    @Test
    public void wakeWordStartsARequestOnItsOwnWithProtocolType4() throws Exception {
        // The type is set on the manager before the host is built, just as SppTest does for type
        // 3.
        LPAVSManager.getInstance(RuntimeEnvironment.getApplication()).setProtocolType(4);
        host = new AppHost(null).start();
        host.run("LPAlexaAccountRN.login cb");
        host.run("browser approve");
        host.run("mic tone 1000");
        // Polls in 100 ms steps, up to 300 times, until the idle state event has been recorded.
        for (int i = 0; i < 300 && !host.output().contains("event LPAVSRecordSpeechStateNotify: 0"); i++) {
            host.advance(100);
        }
        assertEquals(1, host.output().stream().filter(l -> l.startsWith("cloud avs SpeechRecognizer.Recognize")).count());
        assertEquals("1230", host.output().stream().filter(l -> l.startsWith("event LPAVSRecordSpeechStateNotify: "))
                .map(l -> l.substring(l.length() - 1)).reduce("", String::concat));
        LPAVSManager.getInstance(RuntimeEnvironment.getApplication()).getBtManager().releaseBtmanager();
    }
}
