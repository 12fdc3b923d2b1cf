/*
 * Exercises the audio player behind LPAVSPlayerRN with scripted directives and checks its state
 * events, callbacks and the PlaybackController events sent to the cloud. Each test logs in first.
 * play builds an AudioPlayer Play directive, and ask runs a short recognition so that queued audio
 * gets to start. states squeezes the player state events into a digit string, which is compared
 * with an expected sequence. Some tests build player items directly on LPAVSManager's player and
 * use Robolectric's ShadowMediaPlayer hooks to check how those items answer.
 */
package com.solvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayAudioItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayRemoteItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends HostBase {
    /**
     * The RenderPlayerInfo content in the first test maps onto this JSON: titleSubtext1 becomes
     * artist, the first art source URL becomes art, and the provider name becomes provider.
     */
    private static final String INFO = "{\"title\":\"Song\",\"artist\":\"Artist\",\"art\":\"http://img/a.png\",\"provider\":\"Radio\"}";

    @Before
    public void setUp() throws Exception {
        loginAlexa();
    }

    private String states() {
        // Only the last character of each state event is kept, so the string is right only while
        // each state is a single digit. Events ending 1, 5, 1, 5, 0 give "15150".
        return lines("event LPVSPlayerStateChangeNotify: ").stream().map(l -> l.substring(l.length() - 1)).collect(Collectors.joining());
    }

    private static String play(String behavior, String url) {
        // Only playBehavior and the stream URL change. audioItemId "a" and token "t" are the same
        // in every directive this builds.
        return "avs directive {\"header\":{\"namespace\":\"AudioPlayer\",\"name\":\"Play\"},\"payload\":{\"playBehavior\":\"" + behavior
                + "\",\"audioItem\":{\"audioItemId\":\"a\",\"stream\":{\"url\":\"" + url + "\",\"token\":\"t\"}}}}";
    }

    /** Asks Alexa (the microphone hears a short tone) and lets the answer start. */
    private void ask() throws Exception {
        // Polls in 50 ms steps, at most 100 times, until a speech-state event with value 3
        // appears. If none comes, it returns without failing.
        run("mic tone 200", "LPAVSManagerRN.startRecognize");
        for (int i = 0; i < 100 && lines("event LPAVSRecordSpeechStateNotify: 3").isEmpty(); i++) {
            host.advance(50);
        }
    }

    @Test
    public void queuedItemsPlayInTurnThenThePlayerIsIdleWithoutMusicInfo() throws Exception {
        // The replace-all item, the enqueued item and the player info card all arrive before ask
        // lets playback begin.
        run(play("REPLACE_ALL", "{cloud}/media/tone-600.wav"), play("ENQUEUE", "cid:tone-400"),
                "avs directive {\"header\":{\"namespace\":\"TemplateRuntime\",\"name\":\"RenderPlayerInfo\"},\"payload\":{\"content\":"
                        + "{\"title\":\"Song\",\"titleSubtext1\":\"Artist\",\"art\":{\"sources\":[{\"url\":\"http://img/a.png\"}]},\"provider\":{\"name\":\"Radio\"}}}}");
        ask();
        assertEquals(List.of("event LPAVSMessageMusicUIUpdate: " + INFO), lines("event LPAVSMessageMusicUIUpdate"));
        // The first getCurrentMusicInfo runs while the queue plays and the second runs 3000 ms
        // later, after both items. Only one callback line is recorded, and it carries INFO.
        run("LPAVSPlayerRN.getCurrentMusicInfo cb", "wait 3000", "LPAVSPlayerRN.getCurrentMusicInfo cb");
        assertEquals("15150", states());
        assertEquals(List.of("callback LPAVSPlayerRN.getCurrentMusicInfo: [" + INFO + "]"), lines("callback LPAVSPlayerRN.getCurrentMusicInfo"));
    }

    @Test
    public void controlsSendPlaybackControllerEventsAndTheItemAnswers() throws Exception {
        run(play("REPLACE_ALL", "{cloud}/media/tone-5000.wav"),
                "avs directive {\"header\":{\"namespace\":\"TemplateRuntime\",\"name\":\"RenderPlayerInfo\"},\"payload\":{\"content\":{\"title\":\"Song\"}}}");
        ask();
        // The 500 ms wait puts playback inside the 5000 ms tone before the getters run. The
        // callbacks are read in the order the calls were made.
        run("wait 500", "LPAVSPlayerRN.setVolume 30", "LPAVSPlayerRN.getVolume cb", "LPAVSPlayerRN.getIsPlaying cb", "LPAVSPlayerRN.getDuration cb",
                "LPAVSPlayerRN.getState cb", "LPAVSPlayerRN.getCurrentTime cb", "LPAVSPlayerRN.pause", "LPAVSPlayerRN.getIsPlaying cb", "LPAVSPlayerRN.play");
        List<String> answers = lines("callback LPAVSPlayerRN.");
        assertEquals(Arrays.asList("callback LPAVSPlayerRN.getVolume: [30]", "callback LPAVSPlayerRN.getIsPlaying: [true]",
                "callback LPAVSPlayerRN.getDuration: [5000]", "callback LPAVSPlayerRN.getState: [1]"), answers.subList(0, 4));
        // Current time is only checked to be positive. All non-digits are removed from the
        // callback line and the rest is parsed, so "[523]" gives 523. The line doubles as the
        // failure message.
        assertTrue(answers.get(4), Long.parseLong(answers.get(4).replaceAll("\\D", "")) > 0);
        assertEquals("callback LPAVSPlayerRN.getIsPlaying: [false]", answers.get(5));
        assertEquals("131", states());
        assertEquals(2, lines("event LPAVSMessageMusicUIUpdate").size());
        // A new replace-all item, then next and previous. Together with the earlier pause and
        // play, each of the four PlaybackController commands should reach the cloud once.
        run(play("REPLACE_ALL", "cid:tone-300"), "LPAVSPlayerRN.next", "LPAVSPlayerRN.previous", "wait 1000");
        assertEquals(1, lines("cloud avs PlaybackController.PauseCommandIssued").size());
        assertEquals(1, lines("cloud avs PlaybackController.PlayCommandIssued").size());
        assertEquals(1, lines("cloud avs PlaybackController.NextCommandIssued").size());
        assertEquals(1, lines("cloud avs PlaybackController.PreviousCommandIssued").size());
        assertEquals("131150", states());
    }

    @Test
    public void failingItemIsSkippedAndARemoteItemFallsBackToItsNextUrl() throws Exception {
        // The first item's URL names a missing file. Its failure has to move the queue on to the
        // enqueued 300 ms tone, which gives "2150".
        run(play("REPLACE_ALL", "{cloud}/media/missing.wav"), play("ENQUEUE", "cid:tone-300"));
        ask();
        run("wait 1000");
        assertEquals("2150", states());
        // This remote item is built directly on the manager's player. Its first URL is missing and
        // its second is a 700 ms tone, so it has to fall back to the second URL within the 500 ms
        // wait.
        AvsPlayRemoteItem item = new AvsPlayRemoteItem(LPAVSManager.getInstance(host.application()).getPlayer(), "i", "AudioPlayer", 0, 0, 0, "t");
        item.setUrls(new ArrayList<>(Arrays.asList(host.cloud().url("/media/missing.wav"), host.cloud().url("/media/tone-700.wav"))));
        run("wait 500");
        assertEquals(700, item.getDuration());
    }

    @Test
    public void releasedItemAnswersAsStopped() throws Exception {
        // Every MediaPlayer created from here on asserts when it is called in an invalid state.
        // Any call the item passes on after release would therefore fail the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        AvsPlayAudioItem item = new AvsPlayAudioItem(LPAVSManager.getInstance(host.application()).getPlayer(), "i", "AudioPlayer", 0, 0, 0, "t", "c");
        item.setAudio(new byte[1000]);
        run("wait 100");
        // After releasePlayer, the item has to answer stop, pause, isPlaying and
        // getCurrentPosition itself: not playing, and position 0.
        item.releasePlayer();
        item.stop();
        item.pause();
        assertEquals(false, item.isPlaying());
        assertEquals(0, item.getCurrentPosition());
    }

    @Test
    public void testSoundMutesAlexaUntilItStops() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // The listener collects players in the order they are created. Index 0 is the test sound
        // and the last entry is the speech answer created during ask.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        run("LPAVSManagerRN.playTestAudio");
        MediaPlayer testSound = players.get(0);
        assertTrue(testSound.isPlaying());
        ask();
        MediaPlayer speech = players.get(players.size() - 1);
        // While the test sound plays, the speech player's left volume is 0. Stopping the test
        // sound brings it back to 1.
        assertEquals(0f, shadowOf(speech).getLeftVolume(), 0f);
        run("LPAVSManagerRN.stopTestAudio");
        assertEquals(1f, shadowOf(speech).getLeftVolume(), 0f);
        assertTrue(!testSound.isPlaying());
    }

    @Test
    public void kitButtonsDriveThePlayerAndStopTheAlert() throws Exception {
        // The kit is connected by its address before playback so that its buttons reach the
        // player.
        run("kit on", "kit bond", "LPAVSBTManagerRN.scan", "LPAVSBTManagerRN.connectPeripheralWithUUID \"00:11:22:33:44:55\"", "wait 500");
        // The alarm time is written in UTC in the form scheduledTime uses, 3000 ms after the
        // wall-clock time now.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String at = format.format(new Date(System.currentTimeMillis() + 3000));
        run(play("REPLACE_ALL", "{cloud}/media/tone-5000.wav"), "avs directive {\"header\":{\"namespace\":\"Alerts\",\"name\":\"SetAlert\"},"
                + "\"payload\":{\"token\":\"alarm-1\",\"type\":\"ALARM\",\"scheduledTime\":\"" + at + "\"}}");
        ask();
        // Of the commands these buttons send, only Next is counted on the cloud. The other two
        // presses show up only in the states string.
        run("wait 300", "kit button 2", "kit button 1", "kit button 3");
        assertEquals("131", states());
        assertEquals(1, lines("cloud avs PlaybackController.NextCommandIssued").size());
        // The 4000 ms wait passes the alarm's scheduled time, so AlertStarted should have been
        // sent once with the alarm token.
        run("wait 4000");
        assertEquals(1, lines("cloud avs Alerts.AlertStarted {\"token\":\"alarm-1\"}").size());
        // The alert stop comes from the kit after a further 9000 ms. The extra 300 ms gives
        // AlertStopped time to reach the cloud.
        run("wait 9000", "kit alertstop");
        host.advance(300);
        assertEquals(1, lines("cloud avs Alerts.AlertStopped {\"token\":\"alarm-1\"}").size());
    }
}
