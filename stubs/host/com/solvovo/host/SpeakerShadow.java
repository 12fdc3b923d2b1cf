// Robolectric's MediaPlayer shadow, registered in robolectric.properties: the phone's speaker. It tells the
// host each sound that starts or stops on it, named by its resource or its source.
package com.solvovo.host;

import android.media.MediaPlayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.function.Consumer;

@Implements(MediaPlayer.class)
public class SpeakerShadow extends ShadowMediaPlayer {
    static volatile Consumer<String> sSpeaker;
    /** The raw resource that a descriptor source reads, when one does. */
    private String mResource;

    @Override
    public void doSetDataSource(DataSource source) {
        super.doSetDataSource(source);
        mResource = null;
    }

    @Override
    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        super.setDataSource(fd, offset, length);
        for (java.lang.reflect.Field field : com.solvovo.R.raw.class.getFields()) {
            try (android.content.res.AssetFileDescriptor raw = RuntimeEnvironment.getApplication().getResources()
                    .openRawResourceFd(field.getInt(null))) {
                if (raw.getStartOffset() == offset && raw.getLength() == length) {
                    mResource = "raw/" + field.getName();
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void doStart() {
        // Android's MediaPlayer plays the sound, but here a start only tells the host "speaker
        // play" and the sound's name. It does so only if the player was not already really
        // playing, so a repeated start reports nothing.
        boolean playing = isReallyPlaying();
        super.doStart();
        if (!playing) {
            tell("play");
        }
    }

    @Override
    public void doStop() {
        boolean playing = isReallyPlaying();
        super.doStop();
        if (playing) {
            tell("stop");
        }
    }

    private void tell(String what) {
        if (sSpeaker == null) {
            return;
        }
        String name;
        if (getSourceResId() != 0) {
            android.content.res.Resources resources = RuntimeEnvironment.getApplication().getResources();
            name = resources.getResourceTypeName(getSourceResId()) + "/" + resources.getResourceEntryName(getSourceResId());
        } else {
            name = mResource != null ? mResource : AppHost.source(getDataSource());
        }
        sSpeaker.accept("speaker " + what + " " + name);
    }
}
