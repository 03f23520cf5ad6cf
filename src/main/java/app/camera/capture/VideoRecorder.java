/*
 * Declares a recorder that takes frames from a CameraProxy and follows MediaRecorder's lifecycle.
 * Callers set the sources, profile, limits and output, then call prepare and start, may pause and
 * resume, and end with stop and then reset or release. Errors and info events come back through
 * the two nested listeners, each of which is passed the recorder itself with a what and an extra
 * code.
 */
package app.camera.capture;

import android.media.CamcorderProfile;
import android.view.Surface;

import com.solronia.camera.CameraManager;

import java.io.FileDescriptor;

/**
 * Records video from a camera; calls follow MediaRecorder's order.
 */
public interface VideoRecorder {
    void setCamera(CameraManager.CameraProxy cameraProxy);

    void setAudioSource(int source);

    void setVideoSource(int source);

    void setProfile(CamcorderProfile profile);

    void setCaptureRate(double fps);

    void setLocation(float latitude, float longitude);

    void setOrientationHint(int degrees);

    void setMaxFileSize(long bytes);

    void setMaxDuration(int ms);

    void setPreviewDisplay(Surface surface);

    /**
     * The output is named either by an open descriptor or by a path.
     */
    void setOutputFileDescriptor(FileDescriptor fd);

    void setOutputFilePath(String path);

    void setErrorCallback(RecorderErrorListener listener);

    void setInfoCallback(RecorderInfoListener listener);

    Surface getSurface();

    void prepare();

    void start();

    void pause();

    void resume();

    void stop();

    void reset();

    void release();

    interface RecorderErrorListener {
        void onError(VideoRecorder recorder, int what, int extra);
    }

    interface RecorderInfoListener {
        void onInfo(VideoRecorder recorder, int what, int extra);
    }
}
