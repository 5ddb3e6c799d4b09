package com.quatavia.musicshaker.host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Part of the app's host (stubs/, see README): the phone's microphone. A recorder's loudest level
 * since the last reading is the level AppHost.setMicLevel last gave; a level below 0 stands for a
 * microphone that can't be used, whose audio source is refused.
 */
@Implements(MediaRecorder.class)
public class HostMediaRecorder extends ShadowMediaRecorder {

    @Override
    @Implementation
    protected void setAudioSource(int audioSource) {
        if (AppHost.micLevel < 0) {
            throw new IllegalStateException("no microphone");
        }
        super.setAudioSource(audioSource);
    }

    @Implementation
    protected int getMaxAmplitude() {
        return AppHost.micLevel;
    }
}
