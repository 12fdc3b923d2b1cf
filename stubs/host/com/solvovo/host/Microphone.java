// Stand-in for the phone's microphone on Robolectric's AudioRecord shadow: it hands out what the run
// gives it (a WAV file's samples, or a tone burst for speech), then silence, at four times real time,
// as a blocking read would.
package com.solvovo.host;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Microphone {
    private static volatile ByteBuffer sAudio = ByteBuffer.allocate(0);

    public static void install() {
        sAudio = ByteBuffer.allocate(0);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                ByteBuffer audio = sAudio;
                synchronized (Microphone.class) {
                    for (int i = 0; i < sizeInShorts; i++) {
                        audioData[offsetInShorts + i] = audio.remaining() >= 2 ? audio.getShort() : 0;
                    }
                }
                try {
                    Thread.sleep(sizeInShorts / 64);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        });
    }

    /** The microphone hears ms of a loud tone, as the stand-in of speech. */
    public static void tone(int ms) {
        ByteBuffer audio = ByteBuffer.allocate(ms * 32).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < ms * 16; i++) {
            audio.putShort((short) (12000 * Math.sin(2 * Math.PI * 440 * i / 16000)));
        }
        audio.flip();
        sAudio = audio;
    }

    /** The microphone hears the samples of a 16 kHz mono 16-bit WAV file. */
    public static void file(String path) throws java.io.IOException {
        byte[] wav = Files.readAllBytes(Paths.get(path));
        sAudio = ByteBuffer.wrap(wav, 44, wav.length - 44).slice().order(ByteOrder.LITTLE_ENDIAN);
    }
}
