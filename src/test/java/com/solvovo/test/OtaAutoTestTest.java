package com.solvovo.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvovo.HostBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class OtaAutoTestTest extends HostBase {
    private static final String COMMAND = "mqtt zentalia/autotest/command ";

    @Before
    public void setUp() throws Exception {
        host.startBroker();
        run("LPAutoTestManagerRN.setMqttServerAddress \"127.0.0.1\"", "LPBTOTATestRN.enableTestOTA true cb");
        for (int i = 0; i < 40 && !last("callback").equals("callback LPBTOTATestRN.enableTestOTA: [true]"); i++) {
            Thread.sleep(250);
            run("LPBTOTATestRN.enableTestOTA true cb");
        }
        assertEquals("callback LPBTOTATestRN.enableTestOTA: [true]", last("callback"));
    }

    private List<String> results() {
        host.advance(300);
        return host.output().stream().filter(l -> l.startsWith("mqtt zentalia/autotest/result: "))
                .map(l -> l.substring("mqtt zentalia/autotest/result: ".length())).collect(Collectors.toList());
    }

    @Test
    public void checkCommandIsRunAndItsResultPublished() throws Exception {
        connectKit();
        run("cloud firmware btsmart actions 3.2 0", COMMAND + "{\"tid\":1,\"name\":\"testBTOTACheck\"}");
        List<String> results = results();
        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).matches("\\{\"tid\":1,\"cid\":\"[^\"]+\",\"data\":\\{\"duration\":\\d+,\"state\":0,"
                + "\"description\":\"\\[TEST OTA check]  onSuccess need upgrading\"}}"));
        assertTrue(host.output().contains("event test_notify_ota_check_start: 0"));
    }

    @Test
    public void resultsGoOutInTidOrderAtMostOnceEach() throws Exception {
        run(COMMAND + "{\"tid\":2,\"name\":\"testBTOTACheck\"}", COMMAND + "not json testBTOTACheck",
                COMMAND + "{\"tid\":1,\"name\":\"testBTOTACheck\"}", COMMAND + "{\"tid\":1,\"name\":\"testBTOTACheck\"}");
        List<String> results = results();
        assertEquals(1, results.size());
        assertTrue(results.get(0).startsWith("{\"tid\":1,"));
        run("LPBTOTATestRN.enableTestOTA false cb", COMMAND + "{\"tid\":2,\"name\":\"testBTOTACheck\"}");
        assertEquals(1, results().size());
    }

    @Test
    public void startThenGetResultReportsTheUpdatesEnd() throws Exception {
        connectKit();
        run("cloud firmware btsmart actions 3.2 0", COMMAND + "{\"tid\":1,\"name\":\"testBTOTAStart\"}",
                COMMAND + "{\"tid\":2,\"name\":\"testBTOTAGetResult\"}", "wait 3000");
        List<String> results = results();
        assertEquals(2, results.size());
        assertTrue(results.get(0).contains("\"state\":0,\"description\":\"[TEST OTA start] start upgrading\""));
        assertTrue(results.get(1).startsWith("{\"tid\":2,"));
        assertTrue(results.get(1).contains("\"state\":0,\"description\":\"OTA upgrade success\""));
    }

    @Test
    public void reconnectReportsOnceTheKitIsConnected() throws Exception {
        run(COMMAND + "{\"tid\":1,\"name\":\"testBTOTAReconnect\"}", "wait 1600");
        assertEquals(0, results().size());
        connectKit();
        run("wait 1600");
        List<String> results = results();
        assertEquals(1, results.size());
        assertTrue(results.get(0).contains("\"state\":0,\"description\":\"reconnect success\""));
    }
}
