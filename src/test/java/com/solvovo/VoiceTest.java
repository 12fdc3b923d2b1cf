/*
 * Checks the voice-request flow: requests started from the phone or the kit, requests that fail
 * before login or are refused, and the directives for cards, navigation and locale. states
 * squeezes the speech-state events into a digit string. untilIdle advances host time until one
 * more idle 0 appears in that string. Tests compare the string with expected sequences and count
 * cloud lines such as SpeechRecognizer.Recognize and the note messages.
 */
package com.solvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest extends HostBase {

    private String states() {
        // Keeps the last character of each speech-state event, so events ending 1, 2, 3, 0 give
        // "1230".
        return lines("event LPAVSRecordSpeechStateNotify: ").stream().map(l -> l.substring(l.length() - 1)).collect(Collectors.joining());
    }

    /** Lets the request that runs go on until the speech state is back to idle. */
    private void untilIdle() {
        // The 0s are counted before waiting, so an idle state left by an earlier request does not
        // end the wait. It advances 100 ms at a time, at most 400 times (40000 ms), until the
        // count grows.
        long idle = states().chars().filter(c -> c == '0').count();
        for (int i = 0; i < 400 && states().chars().filter(c -> c == '0').count() == idle; i++) {
            host.advance(100);
        }
    }

    @Test
    public void phoneRequestGoesFromListeningToSpeakingAndBack() throws Exception {
        loginAlexa();
        run("mic tone 500", "LPAVSManagerRN.startRecognize", "LPAVSManagerRN.getSpeechState cb");
        assertEquals("callback LPAVSManagerRN.getSpeechState: [1]", lines("callback LPAVSManagerRN").get(0));
        untilIdle();
        assertEquals("1230", states());
        assertTrue(lines("event LPAVSRecordStateNotify: ").size() >= 5);
        // Each note message is cut at the first quote, colon or comma and then trimmed, so
        // "Recorded Data : 38400" becomes "Recorded Data".
        List<String> notes = lines("event LPAVSMessageNoteNotify: ").stream().map(l -> l.replaceAll(".*\"message\":\"([^\":,]*).*", "$1").trim())
                .collect(Collectors.toList());
        assertEquals(List.of("Start to send stream to VAD", "Receive Stop Capture", "Stop to Record", "Recorded Data", "Start AVS Recognize",
                "Begin play", "Complete"), notes);
    }

    @Test
    public void recordingEndsAfterSilenceFollowingSpeechOrWhenNoSpeechComes() throws Exception {
        loginAlexa();
        // The first request hears the 500 ms tone and the second is started with no mic command of
        // its own. The two recordings end differently, which shows in their recorded byte counts
        // of 38400 and 160000.
        run("mic tone 500", "LPAVSManagerRN.startRecognize");
        untilIdle();
        run("LPAVSManagerRN.startRecognize");
        untilIdle();
        List<String> recorded = lines("event LPAVSMessageNoteNotify: {\"type\":\"normal\",\"message\":\"Recorded Data");
        assertEquals("event LPAVSMessageNoteNotify: {\"type\":\"normal\",\"message\":\"Recorded Data : 38400\"}", recorded.get(0));
        assertEquals("event LPAVSMessageNoteNotify: {\"type\":\"normal\",\"message\":\"Recorded Data : 160000\"}", recorded.get(1));
    }

    @Test
    public void loggedOutOrRefusedRequestsEndInError() throws Exception {
        // Before loginAlexa the request still goes through its states but ends through 4, giving
        // "1240". After login, "avs refuse" makes the cloud reject the request, and the same four
        // states are added again.
        run("LPAVSManagerRN.startRecognize");
        untilIdle();
        assertEquals("1240", states());
        loginAlexa();
        run("avs refuse", "LPAVSManagerRN.startRecognize");
        untilIdle();
        assertEquals("12401240", states());
    }

    @Test
    public void kitTriggerSendsItsFramesInItsFormat() throws Exception {
        loginAlexa();
        run("kit on", "kit bond", "LPAVSBTManagerRN.scan", "LPAVSBTManagerRN.connectPeripheralWithUUID \"00:11:22:33:44:55\"", "wait 500",
                "kit speak 300 opus");
        untilIdle();
        List<String> requests = lines("cloud avs SpeechRecognizer.Recognize");
        assertEquals(1, requests.size());
        // The Recognize line ends with the format and the audio byte count. Here that is 240 * 80
        // = 19200 for OPUS, and later 240 * 40 = 9600 for 16 kHz mono L16.
        assertTrue(requests.get(0), requests.get(0).endsWith("\"format\":\"OPUS\"} audio " + 240 * 80));
        // The (byte) cast is needed because Java bytes are signed and 0x80 is -128 as a byte.
        assertTrue(host.kit().packets().stream().anyMatch(p -> p.length == 5 && p[0] == 4 && p[1] == (byte) 0x80));
        assertTrue(lines("event LPAVSMessageNoteNotify: {\"type\":\"time\",\"message\":\"BLE TransPort speed is").size() > 0);
        // While the kit is muted, its speech must not start a request, so after 1000 ms there is
        // still only one Recognize.
        run("kit mute on", "kit speak 300", "wait 1000");
        assertEquals(1, lines("cloud avs SpeechRecognizer.Recognize").size());
        // Without "opus", speech from the kit is sent as 16 kHz mono L16.
        run("kit mute off", "kit speak 300");
        untilIdle();
        requests = lines("cloud avs SpeechRecognizer.Recognize");
        assertEquals(2, requests.size());
        assertTrue(requests.get(1), requests.get(1).endsWith("\"format\":\"AUDIO_L16_RATE_16000_CHANNELS_1\"} audio " + 240 * 40));
    }

    @Test
    public void cardsAndNavigationBecomeTheirEvents() throws Exception {
        loginAlexa();
        // The image has both a URL and a dark-background URL. The cards keep only url, width and
        // height.
        String image = "{\"sources\":[{\"url\":\"http://img/1.png\",\"darkBackgroundUrl\":\"http://img/1d.png\",\"widthPixels\":60,\"heightPixels\":40}]}";
        // The Java text "\\\\n" becomes \\n in the JSON, so the address holds a backslash followed
        // by n.
        String destination = "{\"name\":\"Cafe\",\"singleLineDisplayAddress\":\"1 Main St\",\"multipleLineDisplayAddress\":\"1 Main St\\\\nTown\","
                + "\"coordinate\":{\"latitudeInDegrees\":37.5,\"longitudeInDegrees\":-122.1}}";
        for (String payload : new String[]{
                "{\"type\":\"BodyTemplate2\",\"title\":{\"mainTitle\":\"M\",\"subTitle\":\"S\"},\"textField\":\"T\",\"image\":" + image + "}",
                "{\"type\":\"ListTemplate1\",\"title\":{\"mainTitle\":\"M\"},\"listItems\":[{\"leftTextField\":\"1.\",\"rightTextField\":\"Eggs\"}]}",
                "{\"type\":\"WeatherTemplate\",\"title\":{\"mainTitle\":\"Paris\",\"subTitle\":\"Today\"},\"currentWeather\":\"20°\",\"description\":\"Sunny\","
                        + "\"currentWeatherIcon\":" + image + ",\"highTemperature\":{\"value\":\"24°\"},\"lowTemperature\":{\"value\":\"12°\"},"
                        + "\"weatherForecast\":[{\"date\":\"Dec 17\",\"day\":\"Thu\",\"highTemperature\":\"22°\",\"lowTemperature\":\"11°\",\"image\":" + image + "}]}",
                "{\"type\":\"LocalSearchListTemplate1\",\"title\":{\"mainTitle\":\"Cafes\"},\"listItems\":[{\"leftTextField\":\"1\",\"onClickAction\":"
                        + "[{\"directive\":{\"payload\":{\"destination\":" + destination + "}}}]}]}"}) {
            run("avs directive {\"header\":{\"namespace\":\"TemplateRuntime\",\"name\":\"RenderTemplate\"},\"payload\":" + payload + "}");
        }
        // A short request follows the navigation directives so that untilIdle sees a new idle
        // state. Without it, the loop would run the full 40000 ms.
        run("avs directive {\"header\":{\"namespace\":\"Navigation\",\"name\":\"SetDestination\"},\"payload\":{\"destination\":" + destination + "}}",
                "avs directive {\"header\":{\"namespace\":\"Navigation\",\"name\":\"CancelNavigation\"},\"payload\":{}}",
                "mic tone 300", "LPAVSManagerRN.startRecognize");
        untilIdle();
        List<String> cards = lines("event LPAVSMessageUIUpdate: ");
        assertEquals(4, cards.size());
        // Card types gain an LPAVS prefix, and a subTitle the template leaves out comes back as
        // null.
        assertEquals("event LPAVSMessageUIUpdate: {\"type\":\"LPAVSBodyTemplate2\",\"payload\":{\"mainTitle\":\"M\",\"subTitle\":\"S\",\"textField\":\"T\","
                + "\"image\":{\"url\":\"http://img/1.png\",\"width\":60,\"height\":40}}}", cards.get(0));
        assertEquals("event LPAVSMessageUIUpdate: {\"type\":\"LPAVSListTemplate1\",\"payload\":{\"mainTitle\":\"M\",\"subTitle\":null,"
                + "\"listItems\":[{\"leftTextField\":\"1.\",\"rightTextField\":\"Eggs\"}]}}", cards.get(1));
        assertTrue(cards.get(2), cards.get(2).contains("\"currentWeatherDesc\":\"Sunny\",\"highTemperature\":\"24°\",\"lowTemperature\":\"12°\","
                + "\"currentWeatherIcon\":{\"url\":\"http://img/1.png\",\"width\":60,\"height\":40},\"forecastArray\":[{\"date\":\"Dec 17\",\"day\":\"Thu\""));
        // In the card the coordinate lists longitude before latitude, whatever order the directive
        // used.
        assertTrue(cards.get(3), cards.get(3).contains("\"mainTitle\":\"Cafes\",\"listItems\":[{\"onClickAction\":[{\"directive\":{\"payload\":"
                + "{\"destination\":{\"name\":\"Cafe\",\"coordinate\":{\"longitudeInDegrees\":-122.1,\"latitudeInDegrees\":37.5}"));
        // The set-destination event keeps only the coordinate and the single-line address.
        assertEquals(List.of("event LPAVSSetDestinationNotify: {\"coordinate\":{\"longitudeInDegrees\":-122.1,\"latitudeInDegrees\":37.5},"
                + "\"singleLineDisplayAddress\":\"1 Main St\"}"), lines("event LPAVSSetDestinationNotify"));
        assertEquals(List.of("event LPAVSCancelNavigationNotify: 0"), lines("event LPAVSCancelNavigationNotify"));
    }

    @Test
    public void localeIsSentForIndexesInRangeOnly() throws Exception {
        loginAlexa();
        // Index 4 answers 0 and its locale is sent to the cloud once. Indexes 10 and -1 are out of
        // range: they answer -1 and nothing is sent.
        run("LPAVSManagerRN.changeLocal 4 cb", "wait 300", "LPAVSManagerRN.changeLocal 10 cb", "LPAVSManagerRN.changeLocal -1 cb");
        assertEquals(List.of("callback LPAVSManagerRN.changeLocal: [null,0]", "callback LPAVSManagerRN.changeLocal: [null,-1]",
                "callback LPAVSManagerRN.changeLocal: [null,-1]"), lines("callback LPAVSManagerRN.changeLocal"));
        assertEquals(1, lines("cloud avs Settings.SettingsUpdated {\"settings\":[{\"key\":\"locale\",\"value\":\"de-DE\"}]}").size());
        // Index 0 is in range, but with the cloud refusing it also answers -1. It is the fourth
        // changeLocal callback, at position 3.
        run("avs refuse", "LPAVSManagerRN.changeLocal 0 cb", "wait 300");
        assertEquals("callback LPAVSManagerRN.changeLocal: [null,-1]", lines("callback LPAVSManagerRN.changeLocal").get(3));
    }
}
