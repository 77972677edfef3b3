/*
 * Checks the audio bridge's life cycle against Robolectric's AudioTrack. Init returns 0 and leaves
 * a playing track in the static field, and writes are fed to that track. Quit stops the track and
 * clears the field, so a second init builds a new track with another format.
 */
package com.norbedor.beachhead.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.norbedor.beachhead.AppTestCase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

/** SDL audio. */
public class SDLMainBridgeTest extends AppTestCase {

    @Test
    public void audioPlaysWhatIsWrittenAndQuitStopsIt() {
        final List<Integer> written = new ArrayList<Integer>();
        // The listener records the byte length of every write, so the last entry shows what the
        // most recent write pushed.
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> written.add(audioData.length));

        assertEquals(0, SDLMain_Bridge.audioInit(44100, true, true, 1024));
        AudioTrack stereo = SDLMain_Bridge.mAudioTrack;
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, stereo.getPlayState());
        assertEquals(2, stereo.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, stereo.getAudioFormat());

        SDLMain_Bridge.audioWriteShortBuffer(new short[512]);
        // 512 shorts of 16-bit samples are 512 × 2 = 1024 bytes.
        assertEquals(Integer.valueOf(1024), written.get(written.size() - 1));

        SDLMain_Bridge.audioQuit();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, stereo.getPlayState());
        assertNull(SDLMain_Bridge.mAudioTrack);

        // With both flags false the track comes out mono and 8-bit, the opposite of the first call
        // with both flags true.
        assertEquals(0, SDLMain_Bridge.audioInit(22050, false, false, 256));
        AudioTrack mono = SDLMain_Bridge.mAudioTrack;
        assertNotNull(mono);
        assertNotSame(stereo, mono);
        assertEquals(1, mono.getChannelCount());
        assertEquals(AudioFormat.ENCODING_PCM_8BIT, mono.getAudioFormat());
        SDLMain_Bridge.audioWriteByteBuffer(new byte[300]);
        assertEquals(Integer.valueOf(300), written.get(written.size() - 1));
        SDLMain_Bridge.audioQuit();
    }
}
