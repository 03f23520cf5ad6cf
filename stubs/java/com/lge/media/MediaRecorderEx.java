package com.lge.media;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Stand-in for the vendor SDK's recorder class (not part of this build): the framework
 * MediaRecorder, whose prepare() throws no checked exception.
 */
public class MediaRecorderEx extends MediaRecorder {

    @Override
    public void prepare() {
        try {
            super.prepare();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
