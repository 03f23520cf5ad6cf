/*
 * Runs android.hardware.Camera behind the CameraManager interfaces. The constructor starts one
 * handler thread; openCamera opens the camera on it and returns a CaptureStep proxy. Each proxy
 * method either posts work to that thread or waits for it through runSync, so all camera calls
 * keep the order they were queued in. ParametersImpl wraps the framework parameters and also
 * copies the HDR, frame size and JPEG settings into the shared CaptureSettings. pendingCallback,
 * timeout message 29 and the proxy's semaphore together track one HDR burst at a time.
 */
package app.camera.capture;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.solronia.camera.CameraManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * CameraManager over android.hardware.Camera. Every camera call runs on one handler thread in
 * the order it was queued; a synchronous call waits until its command has run.
 */
public class PictureCapture implements CameraManager {
    /**
     * Set and cleared only inside runSync, by openCamera and release; it is null before the camera
     * opens and after release.
     */
    public Camera camera;
    /**
     * Created anew by every successful openCamera; the timeout path in the handler casts it to
     * CaptureStep.
     */
    public CameraProxy cameraProxy;
    public Handler handler;
    /**
     * Shared by ParametersImpl, setParameters and the burst timeout; one instance lives as long as
     * this manager.
     */
    public CaptureSettings settings = new CaptureSettings();
    /** The JPEG callback of a burst that has not delivered all its frames yet. */
    public PictureCallback pendingCallback;
    /** Also writes each burst frame to /sdcard/frameN.jpg. */
    public boolean saveFrames = false;
    /**
     * Used only by takePicture: closed before the request is posted, then blocked on until it
     * opens again.
     */
    public ConditionVariable pictureLock = new ConditionVariable();
    /**
     * runSync's completion signal; it and the exception slot below are shared by every runSync
     * call.
     */
    public ConditionVariable commandDone = new ConditionVariable();
    public RuntimeException commandException;

    public PictureCapture() {
        HandlerThread thread = new HandlerThread("Camera Handler Thread");
        // Started first, because getLooper returns null for a thread that is not running.
        thread.start();
        handler = new CaptureHandler(thread.getLooper());
    }

    @Override
    public CameraProxy openCamera(final int cameraId) {
        runSync(new Runnable() {
            @Override
            public void run() {
                // Opening on the handler thread gives the camera that thread's looper for
                // delivering its callbacks.
                camera = Camera.open(cameraId);
            }
        });
        // A failed open throws out of runSync; a null camera returns null and leaves cameraProxy
        // unchanged.
        if (camera == null) {
            return null;
        }
        // Each open gets a new proxy, so its parameter cache and burst semaphore start fresh.
        cameraProxy = new CaptureStep(this);
        return cameraProxy;
    }

    /** Runs the command on the handler thread and waits for it; its exception is rethrown here. */
    public void runSync(final Runnable command) {
        // Already on the handler thread, so the command runs inline; posting and then blocking
        // would wait on a queue this same thread must drain.
        if (Looper.myLooper() == handler.getLooper()) {
            command.run();
            return;
        }
        // Closed before posting, so block waits for this command and not for a signal left open by
        // an earlier one.
        commandDone.close();
        commandException = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } catch (RuntimeException e) {
                    commandException = e;
                } finally {
                    commandDone.open();
                }
            }
        });
        // The caller's thread rethrows the exception object from the handler thread, such as the
        // RuntimeException wrapping reconnect's IOException.
        commandDone.block();
        if (commandException != null) {
            throw commandException;
        }
    }

    /**
     * Handles only message 29; every other message is ignored.
     */
    public class CaptureHandler extends Handler {
        public CaptureHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // 29: no burst frame came for 700 ms; the burst ends as a failure.
            if (message.what == 29 && pendingCallback != null) {
                Log.i("CameraManager", "HDR burst stopped at frame " + settings.frameIndex);
                // Taken and cleared before the callback runs, so the failure is reported once and
                // a later timeout message finds no burst.
                PictureCallback callback = pendingCallback;
                pendingCallback = null;
                settings.frameIndex = 0;
                ((CaptureStep) cameraProxy).semaphore.release();
                callback.onPictureTaken(null, cameraProxy);
            }
        }
    }

    /** How one shot is taken: a single JPEG, or a burst of YUV frames for an HDR merge. */
    public static class CaptureSettings {
        public boolean hdrEnabled;
        /**
         * Position within the current burst; the timeout path logs it and resets it to 0.
         */
        public int frameIndex;
        /**
         * 1 means one JPEG per shutter press; setHdrMode raises it only when HDR is on.
         */
        public int frameCount = 1;
        /**
         * Kept equal to the last quality passed to ParametersImpl.setJpegQuality.
         */
        public int jpegQuality = 95;
        /**
         * Written by setParameters from the picture size sent to the camera; 4000x3000 makes
         * getFrameSize 4000 by 3000.
         */
        public int frameWidth;
        public int frameHeight;
        public float contrast;
        public float globalContrast;
        public int saturation;
        public int baseFrame;
        public int antiGhosting;
        public int size;
        public int postSharpening;

        /**
         * Returns a new CameraSize on each call from the last size setParameters recorded, or 0 by
         * 0 before any.
         */
        public CameraSize getFrameSize() {
            return new CameraSize(frameWidth, frameHeight);
        }
    }

    /** Sets or clears the face listener on the handler thread. */
    public static class FaceSetup implements Runnable {
        public final PictureCapture capture;
        public final FaceDetectionListener listener;

        public FaceSetup(PictureCapture capture, FaceDetectionListener listener) {
            this.capture = capture;
            this.listener = listener;
        }

        @Override
        public void run() {
            // A null listener clears face callbacks; otherwise the adapter gets this setup object
            // and the app listener.
            capture.camera.setFaceDetectionListener(
                    listener == null ? null : new FaceDetectionAdapter(this, listener));
        }
    }

    public static CameraSize toSize(Camera.Size size) {
        // Null passes through rather than throwing.
        return size == null ? null : new CameraSize(size.width, size.height);
    }

    public static List<CameraSize> toSizes(List<Camera.Size> sizes) {
        if (sizes == null) {
            return null;
        }
        // Keeps the framework's order and length.
        List<CameraSize> list = new ArrayList<CameraSize>(sizes.size());
        for (Camera.Size size : sizes) {
            list.add(toSize(size));
        }
        return list;
    }

    /** The proxy: each call is one step run on the capture's handler thread. */
    public static class CaptureStep implements CameraProxy {
        public final PictureCapture capture;
        /** Held from the first frame of an HDR burst until the burst is merged or fails. */
        public final Semaphore semaphore = new Semaphore(1);
        /**
         * Cached by getParameters and reused across calls until resetParameters drops it.
         */
        public ParametersImpl parameters;

        public CaptureStep(PictureCapture capture) {
            this.capture = capture;
        }

        @Override
        public void release() {
            capture.runSync(new Runnable() {
                @Override
                public void run() {
                    // Drops any queued burst timeout first, so one already waiting does not fire
                    // after the camera is released.
                    capture.handler.removeMessages(29);
                    capture.camera.release();
                    // Nulled so that getCamera returns null after release.
                    capture.camera = null;
                }
            });
        }

        @Override
        public void reconnect() {
            capture.runSync(new Runnable() {
                @Override
                public void run() {
                    try {
                        capture.camera.reconnect();
                    } catch (IOException e) {
                        // A checked exception cannot leave Runnable.run, so the IOException is
                        // wrapped and runSync rethrows it to the caller.
                        throw new RuntimeException(e);
                    }
                }
            });
        }

        @Override
        public void unlock() {
            capture.runSync(new Runnable() {
                @Override
                public void run() {
                    // Unlock and lock both wait, so the camera is handed over or taken back before
                    // the caller goes on.
                    capture.camera.unlock();
                }
            });
        }

        @Override
        public void lock() {
            capture.runSync(new Runnable() {
                @Override
                public void run() {
                    capture.camera.lock();
                }
            });
        }

        @Override
        public void setPreviewTextureAsync(final SurfaceTexture surfaceTexture) {
            // Posted without waiting, so the caller gets no result or exception, but any later
            // call from another thread still runs after it because the queue keeps order.
            capture.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        capture.camera.setPreviewTexture(surfaceTexture);
                    } catch (IOException e) {
                        // On this async path the wrapped exception is thrown on the handler
                        // thread, not to the caller.
                        throw new RuntimeException(e);
                    }
                }
            });
        }

        @Override
        public void setPreviewDisplayAsync(final SurfaceHolder surfaceHolder) {
            capture.handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        capture.camera.setPreviewDisplay(surfaceHolder);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }

        @Override
        public void startPreview() {
            capture.runSync(new Runnable() {
                @Override
                public void run() {
                    // A synchronous start that waits until the preview has started or its
                    // exception is rethrown.
                    capture.camera.startPreview();
                }
            });
        }

        @Override
        public void startPreviewAsync() {
            // Queued behind any earlier async calls; after setPreviewTextureAsync, for example,
            // the texture is set before the preview starts.
            capture.handler.post(new Runnable() {
                @Override
                public void run() {
                    capture.camera.startPreview();
                }
            });
        }

        @Override
        public void stopPreview() {
            capture.runSync(new Runnable() {
                @Override
                public void run() {
                    capture.camera.stopPreview();
                }
            });
        }

        public Camera.PreviewCallback wrap(final PreviewCallback previewCb) {
            // A null app callback becomes a null framework callback, which clears it.
            if (previewCb == null) {
                return null;
            }
            return new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // The app sees this proxy as the camera, never the framework Camera.
                    previewCb.onPreviewFrame(data, CaptureStep.this);
                }
            };
        }

        @Override
        public void setPreviewDataCallback(final PreviewCallback previewCb) {
            capture.runSync(new Runnable() {
                @Override
                public void run() {
                    capture.camera.setPreviewCallback(wrap(previewCb));
                }
            });
        }

        @Override
        public void setPreviewDataCallbackWithBuffer(final PreviewCallback previewCb) {
            // The buffered variant delivers only into buffers queued with addCallbackBuffer.
            capture.runSync(new Runnable() {
                @Override
                public void run() {
                    capture.camera.setPreviewCallbackWithBuffer(wrap(previewCb));
                }
            });
        }

        @Override
        public void setOneShotPreviewCallback(final PreviewCallback previewCb) {
            capture.runSync(new Runnable() {
                @Override
                public void run() {
                    // Wrapped like the other preview callbacks; the framework drops a one-shot
                    // callback after one frame.
                    capture.camera.setOneShotPreviewCallback(wrap(previewCb));
                }
            });
        }

        @Override
        public void addCallbackBuffer(final byte[] callbackBuffer) {
            capture.runSync(new Runnable() {
                @Override
                public void run() {
                    // Synchronous, so the buffer is queued with the camera before this returns.
                    capture.camera.addCallbackBuffer(callbackBuffer);
                }
            });
        }

        @Override
        public void autoFocus(final AutoFocusCallback autoFocus) {
            capture.runSync(new Runnable() {
                @Override
                public void run() {
                    // The framework reports focus through a wrapper that hands the app this proxy;
                    // a null callback is passed on as null.
                    capture.camera.autoFocus(autoFocus == null ? null : new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            autoFocus.onAutoFocus(success, CaptureStep.this);
                        }
                    });
                }
            });
        }

        @Override
        public void cancelAutoFocus() {
            capture.runSync(new Runnable() {
                @Override
                public void run() {
                    // Runs in queue order, so it follows any autoFocus request made before it.
                    capture.camera.cancelAutoFocus();
                }
            });
        }

        @Override
        public void setAutoFocusMoveCallback(final AutoFocusMoveCallback autoFocusMoveCb) {
            capture.runSync(new Runnable() {
                @Override
                public void run() {
                    // Move callbacks are wrapped the same way, and null clears them.
                    capture.camera.setAutoFocusMoveCallback(autoFocusMoveCb == null ? null
                            : new Camera.AutoFocusMoveCallback() {
                                @Override
                                public void onAutoFocusMoving(boolean start, Camera camera) {
                                    autoFocusMoveCb.onAutoFocusMoving(start, CaptureStep.this);
                                }
                            });
                }
            });
        }

        @Override
        public void takePicture(ShutterCallback shutterCb, PictureCallback rawPictureCb,
                PictureCallback postViewPictureCb, PictureCallback jpegPictureCb) {
            // TakePictureTask opens pictureLock once the camera has the request.
            capture.pictureLock.close();
            capture.handler.post(new TakePictureTask(this, shutterCb, rawPictureCb,
                    postViewPictureCb, jpegPictureCb));
            // Returns once the camera holds the request; shutter, raw, postview and JPEG data
            // arrive later through the callbacks.
            capture.pictureLock.block();
        }

        @Override
        public void setDisplayOrientation(final int displayOrientation) {
            // Waits for the camera to take the new orientation before returning.
            capture.runSync(new Runnable() {
                @Override
                public void run() {
                    capture.camera.setDisplayOrientation(displayOrientation);
                }
            });
        }

        @Override
        public void setZoomChangeListener(final ZoomChangeListener zoomCb) {
            capture.runSync(new Runnable() {
                @Override
                public void run() {
                    // Zoom events reach the app with this proxy in place of the framework camera.
                    capture.camera.setZoomChangeListener(zoomCb == null ? null
                            : new Camera.OnZoomChangeListener() {
                                @Override
                                public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
                                    zoomCb.onZoomChange(zoomValue, stopped, CaptureStep.this);
                                }
                            });
                }
            });
        }

        @Override
        public void setFaceDetectionListener(FaceDetectionListener faceDetectionCb) {
            // The listener swap runs as a FaceSetup command, so it happens on the handler thread
            // like every other camera call.
            capture.runSync(new FaceSetup(capture, faceDetectionCb));
        }

        @Override
        public void startFaceDetection() {
            capture.runSync(new Runnable() {
                @Override
                public void run() {
                    // Both face calls wait, so a start issued after setFaceDetectionListener runs
                    // with the listener already in place.
                    capture.camera.startFaceDetection();
                }
            });
        }

        @Override
        public void stopFaceDetection() {
            capture.runSync(new Runnable() {
                @Override
                public void run() {
                    capture.camera.stopFaceDetection();
                }
            });
        }

        @Override
        public void setErrorCallback(final ErrorCallback errorCb) {
            capture.runSync(new Runnable() {
                @Override
                public void run() {
                    // Errors are wrapped like the other callbacks, and the error code passes
                    // through unchanged.
                    capture.camera.setErrorCallback(errorCb == null ? null : new Camera.ErrorCallback() {
                        @Override
                        public void onError(int error, Camera camera) {
                            errorCb.onError(error, CaptureStep.this);
                        }
                    });
                }
            });
        }

        @Override
        public void setParameters(final CameraParameters params) {
            capture.runSync(new Runnable() {
                @Override
                public void run() {
                    // Only a ParametersImpl works here, so params must come from getParameters;
                    // the cast fails for any other CameraParameters.
                    Camera.Parameters p = ((ParametersImpl) params).params;
                    capture.camera.setParameters(p);
                    // The frame size follows the picture size just sent, so CaptureSettings holds
                    // that size, 4000x3000 for example.
                    Camera.Size size = p.getPictureSize();
                    capture.settings.frameWidth = size.width;
                    capture.settings.frameHeight = size.height;
                }
            });
        }

        @Override
        public void setParametersAsync(final CameraParameters params) {
            capture.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the handler thread, so the runSync inside setParameters takes the
                    // inline path instead of waiting on itself.
                    setParameters(params);
                }
            });
        }

        @Override
        public CameraParameters getParameters() {
            capture.runSync(new Runnable() {
                @Override
                public void run() {
                    // Created once and then refilled. Each call replaces params with a fresh
                    // object from the camera, so a wrapper returned earlier sees the new values
                    // and loses edits not yet sent.
                    if (parameters == null) {
                        parameters = new ParametersImpl(capture);
                    }
                    parameters.params = capture.camera.getParameters();
                }
            });
            return parameters;
        }

        @Override
        public void resetParameters() {
            // Only drops the cached wrapper; the next getParameters builds a new one, and old
            // references keep their old params.
            parameters = null;
        }

        @Override
        public boolean enableShutterSound(final boolean enabled) {
            // A one-element array carries the result out of the runnable.
            final boolean[] result = new boolean[1];
            capture.runSync(new Runnable() {
                @Override
                public void run() {
                    result[0] = capture.camera.enableShutterSound(enabled);
                }
            });
            return result[0];
        }

        @Override
        public Object getCamera() {
            // Read directly, not through the handler thread.
            return capture.camera;
        }

        @Override
        public void waitDone() {
            // An empty command: once it runs, everything queued before it, including async posts,
            // has run.
            capture.runSync(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /** The camera's parameters; the HDR settings go to the capture's burst settings. */
    public static class ParametersImpl implements CameraParameters {
        public final PictureCapture capture;
        /**
         * Replaced by each getParameters; edits here reach the camera only through setParameters.
         */
        public Camera.Parameters params;

        public ParametersImpl(PictureCapture capture) {
            this.capture = capture;
        }

        @Override
        public String flatten() {
            return params.flatten();
        }

        @Override
        public String get(String key) {
            return params.get(key);
        }

        @Override
        public void set(String key, int value) {
            params.set(key, value);
        }

        @Override
        public void set(String key, String value) {
            params.set(key, value);
        }

        @Override
        public CameraSize getPreviewSize() {
            // The size getters convert framework sizes through toSize or toSizes, keeping nulls.
            return toSize(params.getPreviewSize());
        }

        @Override
        public void setPreviewSize(int width, int height) {
            params.setPreviewSize(width, height);
        }

        @Override
        public CameraSize getPictureSize() {
            return toSize(params.getPictureSize());
        }

        @Override
        public void setPictureSize(int width, int height) {
            params.setPictureSize(width, height);
        }

        @Override
        public List<CameraSize> getSupportedPreviewSizes() {
            return toSizes(params.getSupportedPreviewSizes());
        }

        @Override
        public List<CameraSize> getSupportedPictureSizes() {
            return toSizes(params.getSupportedPictureSizes());
        }

        @Override
        public List<CameraSize> getSupportedVideoSizes() {
            return toSizes(params.getSupportedVideoSizes());
        }

        @Override
        public CameraSize getPreferredPreviewSizeForVideo() {
            return toSize(params.getPreferredPreviewSizeForVideo());
        }

        @Override
        public int getPictureFormat() {
            return params.getPictureFormat();
        }

        @Override
        public int getPreviewFormat() {
            return params.getPreviewFormat();
        }

        @Override
        public void setPreviewFrameRate(Integer previewFrameRate) {
            params.setPreviewFrameRate(previewFrameRate);
        }

        @Override
        public List<Integer> getSupportedPreviewFrameRates() {
            return params.getSupportedPreviewFrameRates();
        }

        @Override
        public void setPreviewFpsRange(int minFps, int maxFps) {
            params.setPreviewFpsRange(minFps, maxFps);
        }

        @Override
        public List<int[]> getSupportedPreviewFpsRange() {
            return params.getSupportedPreviewFpsRange();
        }

        @Override
        public void setJpegQuality(int jpegQuality) {
            // Mirrored into CaptureSettings so the burst settings track the last quality set.
            params.setJpegQuality(jpegQuality);
            capture.settings.jpegQuality = jpegQuality;
        }

        @Override
        public void setRotation(int rotation) {
            params.setRotation(rotation);
        }

        @Override
        public void setGpsLatitude(double latitude) {
            params.setGpsLatitude(latitude);
        }

        @Override
        public void setGpsLongitude(double longitude) {
            params.setGpsLongitude(longitude);
        }

        @Override
        public void setGpsAltitude(double altitude) {
            params.setGpsAltitude(altitude);
        }

        @Override
        public void setGpsTimestamp(long timestamp) {
            params.setGpsTimestamp(timestamp);
        }

        @Override
        public void setGpsProcessingMethod(String processingMethod) {
            params.setGpsProcessingMethod(processingMethod);
        }

        @Override
        public void removeGpsData() {
            params.removeGpsData();
        }

        @Override
        public String getWhiteBalance() {
            return params.getWhiteBalance();
        }

        @Override
        public void setWhiteBalance(String value) {
            params.setWhiteBalance(value);
        }

        @Override
        public List<String> getSupportedWhiteBalance() {
            return params.getSupportedWhiteBalance();
        }

        @Override
        public String getColorEffect() {
            return params.getColorEffect();
        }

        @Override
        public void setColorEffect(String value) {
            params.setColorEffect(value);
        }

        @Override
        public List<String> getSupportedColorEffects() {
            return params.getSupportedColorEffects();
        }

        @Override
        public List<String> getSupportedAntibanding() {
            return params.getSupportedAntibanding();
        }

        @Override
        public void setAntibanding(String antibanding) {
            params.setAntibanding(antibanding);
        }

        @Override
        public String getSceneMode() {
            return params.getSceneMode();
        }

        @Override
        public void setSceneMode(String value) {
            params.setSceneMode(value);
        }

        @Override
        public List<String> getSupportedSceneModes() {
            return params.getSupportedSceneModes();
        }

        @Override
        public String getFlashMode() {
            return params.getFlashMode();
        }

        @Override
        public void setFlashMode(String value) {
            params.setFlashMode(value);
        }

        @Override
        public List<String> getSupportedFlashModes() {
            return params.getSupportedFlashModes();
        }

        @Override
        public String getFocusMode() {
            return params.getFocusMode();
        }

        @Override
        public void setFocusMode(String value) {
            params.setFocusMode(value);
        }

        @Override
        public List<String> getSupportedFocusModes() {
            return params.getSupportedFocusModes();
        }

        @Override
        public int getMaxNumFocusAreas() {
            return params.getMaxNumFocusAreas();
        }

        @Override
        public void setFocusAreas(List<Camera.Area> focusAreas) {
            // Areas pass through as framework Camera.Area lists with no conversion.
            params.setFocusAreas(focusAreas);
        }

        @Override
        public int getMaxNumMeteringAreas() {
            return params.getMaxNumMeteringAreas();
        }

        @Override
        public void setMeteringAreas(List<Camera.Area> meteringAreas) {
            params.setMeteringAreas(meteringAreas);
        }

        @Override
        public int getZoom() {
            return params.getZoom();
        }

        @Override
        public void setZoom(int value) {
            params.setZoom(value);
        }

        @Override
        public boolean isZoomSupported() {
            return params.isZoomSupported();
        }

        @Override
        public int getMaxZoom() {
            return params.getMaxZoom();
        }

        @Override
        public List<Integer> getZoomRatios() {
            return params.getZoomRatios();
        }

        @Override
        public int getMaxExposureCompensation() {
            return params.getMaxExposureCompensation();
        }

        @Override
        public int getMinExposureCompensation() {
            return params.getMinExposureCompensation();
        }

        @Override
        public float getExposureCompensationStep() {
            return params.getExposureCompensationStep();
        }

        @Override
        public void setExposureCompensation(int value) {
            params.setExposureCompensation(value);
        }

        @Override
        public void setAutoExposureLock(boolean toggle) {
            params.setAutoExposureLock(toggle);
        }

        @Override
        public void setAutoWhiteBalanceLock(boolean toggle) {
            params.setAutoWhiteBalanceLock(toggle);
        }

        @Override
        public float getHorizontalViewAngle() {
            return params.getHorizontalViewAngle();
        }

        @Override
        public float getVerticalViewAngle() {
            return params.getVerticalViewAngle();
        }

        @Override
        public int getMaxNumDetectedFaces() {
            return params.getMaxNumDetectedFaces();
        }

        @Override
        public boolean isHdrSupported() {
            // Reported as true whatever the camera supports.
            return true;
        }

        @Override
        public boolean isBurstSupported() {
            return true;
        }

        @Override
        public void setHdrMode(boolean hdr, int frameCount) {
            // Changes CaptureSettings at once, unlike params, which wait for setParameters.
            CaptureSettings settings = capture.settings;
            settings.hdrEnabled = hdr;
            // HDR off forces one frame whatever is passed: setHdrMode(false, 3) gives 1 JPEG,
            // while setHdrMode(true, 3) gives 3 YUY2 frames per press.
            settings.frameCount = hdr ? frameCount : 1;
            // A burst comes as YUV 4:2:2 frames, several for one shutter press.
            params.setPictureFormat(hdr ? ImageFormat.YUY2 : ImageFormat.JPEG);
            // Both format and count change params only, and take effect when these parameters go
            // through setParameters.
            params.set("num-snaps-per-shutter", settings.frameCount);
        }

        @Override
        public void setHdr(boolean hdr, float contrast, float globalContrast, int saturation,
                int baseFrame, int antiGhosting, int size, int postSharpening, int frameCount,
                int jpegQuality) {
            // Mode and frame count come first, then the merge settings; the final setJpegQuality
            // updates both the camera parameters and CaptureSettings.
            setHdrMode(hdr, frameCount);
            CaptureSettings settings = capture.settings;
            settings.contrast = contrast;
            settings.globalContrast = globalContrast;
            settings.saturation = saturation;
            settings.baseFrame = baseFrame;
            settings.antiGhosting = antiGhosting;
            settings.size = size;
            settings.postSharpening = postSharpening;
            setJpegQuality(jpegQuality);
        }
    }
}
