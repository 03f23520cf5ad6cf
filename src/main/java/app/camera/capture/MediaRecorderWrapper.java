package app.camera.capture;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.Surface;

import com.lge.media.MediaRecorderEx;
import com.solronia.camera.CameraManager;

import java.io.FileDescriptor;

/**
 * VideoRecorder that forwards each call to MediaRecorderEx. The usual MediaRecorder order applies:
 * camera and sources, then profile and output, then prepare, start and stop.
 */
public class MediaRecorderWrapper implements VideoRecorder {
    public MediaRecorderEx recorder = new MediaRecorderEx();

    @Override
    public void release() {
        recorder.release();
    }

    @Override
    public void setCaptureRate(double d) {
        recorder.setCaptureRate(d);
    }

    @Override
    public void setLocation(float latitude, float longitude) {
        // MediaRecorder rejects latitude outside -90..90 or longitude outside -180..180 with
        // IllegalArgumentException.
        recorder.setLocation(latitude, longitude);
    }

    @Override
    public void setOrientationHint(int i) {
        recorder.setOrientationHint(i);
    }

    @Override
    public void setMaxFileSize(long j) {
        recorder.setMaxFileSize(j);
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
        // Listeners receive null in place of the recorder. Passing null removes the current
        // listener.
        if (recorderErrorListener != null) {
            this.recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mediaRecorder, int i, int i2) {
                    recorderErrorListener.onError(null, i, i2);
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
                public void onInfo(MediaRecorder mediaRecorder, int i, int i2) {
                    recorderInfoListener.onInfo(null, i, i2);
                }
            });
        } else {
            this.recorder.setOnInfoListener(null);
        }
    }

    @Override
    public void setCamera(CameraManager.CameraProxy cameraProxy) {
        // The proxy must wrap an android.hardware.Camera, or this cast throws ClassCastException.
        recorder.setCamera((Camera) cameraProxy.getCamera());
    }

    @Override
    public void setOutputFileDescriptor(FileDescriptor fileDescriptor) {
        recorder.setOutputFile(fileDescriptor);
    }

    @Override
    public void setOutputFilePath(String str) {
        recorder.setOutputFile(str);
    }

    @Override
    public void pause() {
        recorder.pause();
    }

    @Override
    public void setMaxDuration(int i) {
        recorder.setMaxDuration(i);
    }

    @Override
    public void resume() {
        recorder.resume();
    }

    @Override
    public void setVideoSource(int i) {
        recorder.setVideoSource(i);
    }

    @Override
    public Surface getSurface() {
        // Always null. This wrapper exposes no input surface.
        return null;
    }

    @Override
    public void setAudioSource(int i) {
        recorder.setAudioSource(i);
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
