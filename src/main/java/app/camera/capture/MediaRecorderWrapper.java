/*
 * Adapts the VideoRecorder interface to a MediaRecorderEx and forwards each call unchanged to one
 * recorder. The wrapper keeps no state and checks nothing, so callers must follow whatever call
 * order the recorder itself requires, from setting sources and profile through prepare, start,
 * stop, reset and release.
 */
package app.camera.capture;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.Surface;

import com.lge.media.MediaRecorderEx;
import com.solronia.camera.CameraManager;

import java.io.FileDescriptor;

public class MediaRecorderWrapper implements VideoRecorder {
    /**
     * Created along with the wrapper; every method forwards to this instance.
     */
    public MediaRecorderEx recorder = new MediaRecorderEx();

    @Override
    public void release() {
        recorder.release();
    }

    @Override
    public void setCaptureRate(double fps) {
        recorder.setCaptureRate(fps);
    }

    @Override
    public void setLocation(float latitude, float longitude) {
        recorder.setLocation(latitude, longitude);
    }

    @Override
    public void setOrientationHint(int degrees) {
        recorder.setOrientationHint(degrees);
    }

    @Override
    public void setMaxFileSize(long bytes) {
        recorder.setMaxFileSize(bytes);
    }

    @Override
    public void setProfile(CamcorderProfile camcorderProfile) {
        recorder.setProfile(camcorderProfile);
    }

    @Override
    public void setPreviewDisplay(Surface surface) {
        recorder.setPreviewDisplay(surface);
    }

    @Override
    public void setErrorCallback(final VideoRecorder.RecorderErrorListener recorderErrorListener) {
        // A null listener clears the recorder's error listener instead of wrapping it.
        if (recorderErrorListener != null) {
            this.recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mediaRecorder, int what, int extra) {
                    // Null is passed where the recorder would go, so listeners receive only the
                    // what and extra codes.
                    recorderErrorListener.onError(null, what, extra);
                }
            });
        } else {
            this.recorder.setOnErrorListener(null);
        }
    }

    @Override
    public void setInfoCallback(final VideoRecorder.RecorderInfoListener recorderInfoListener) {
        if (recorderInfoListener != null) {
            this.recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
                    // Same adaptation as the error callback: only the codes reach the listener.
                    recorderInfoListener.onInfo(null, what, extra);
                }
            });
        } else {
            this.recorder.setOnInfoListener(null);
        }
    }

    @Override
    public void setCamera(CameraManager.CameraProxy cameraProxy) {
        // The proxy's underlying camera object is cast to android.hardware.Camera before it is
        // handed to the recorder.
        recorder.setCamera((Camera) cameraProxy.getCamera());
    }

    @Override
    public void setOutputFileDescriptor(FileDescriptor fileDescriptor) {
        recorder.setOutputFile(fileDescriptor);
    }

    @Override
    public void setOutputFilePath(String path) {
        recorder.setOutputFile(path);
    }

    @Override
    public void pause() {
        recorder.pause();
    }

    @Override
    public void setMaxDuration(int ms) {
        recorder.setMaxDuration(ms);
    }

    @Override
    public void resume() {
        recorder.resume();
    }

    @Override
    public void setVideoSource(int source) {
        recorder.setVideoSource(source);
    }

    @Override
    public Surface getSurface() {
        // Always returns null, so this wrapper exposes no recorder input surface.
        return null;
    }

    @Override
    public void setAudioSource(int source) {
        recorder.setAudioSource(source);
    }

    @Override
    public void stop() {
        recorder.stop();
    }

    @Override
    public void start() {
        recorder.start();
    }

    @Override
    public void prepare() {
        recorder.prepare();
    }

    @Override
    public void reset() {
        recorder.reset();
    }
}
