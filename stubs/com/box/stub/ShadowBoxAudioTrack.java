package com.box.stub;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Part of the box stand-in: Robolectric's AudioTrack drops short samples, so this shadow hands
 * them to the box and blocks for their playing time, as a streaming AudioTrack does.
 */
@Implements(AudioTrack.class)
public class ShadowBoxAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack _track;

    /**
     * The blocking flag is ignored: this always sleeps and returns size, unlike a real
     * non-blocking AudioTrack write.
     */
    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        Box.hear(_track, data, offset, size);
        Box.sleep(size / _track.getChannelCount() * 1000L / _track.getSampleRate());
        return size;
    }
}
