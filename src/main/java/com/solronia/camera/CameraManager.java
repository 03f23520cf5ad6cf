/*
 * Declares a camera back end over android.hardware.Camera. openCamera returns a CameraProxy, and
 * every device call goes through that proxy. Settings travel through CameraParameters and sizes
 * through the plain CameraSize holder, while each nested callback interface matches its Camera
 * counterpart. A caller that needs queued commands finished before it goes on follows them with
 * waitDone.
 */
package com.solronia.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.util.List;

/**
 * A camera back end: opens a camera and hands out a proxy whose calls run on the back end's own
 * thread. Every callback gets the proxy in place of the device's camera object.
 */
public interface CameraManager {

    /**
     * cameraId numbers the device's cameras as android.hardware.Camera does.
     */
    CameraProxy openCamera(int cameraId);

    interface CameraProxy {
        void release();

        void reconnect();

        /**
         * As with android.hardware.Camera, unlock lets another process such as a MediaRecorder use
         * the camera, and lock or reconnect takes it back.
         */
        void unlock();

        void lock();

        /**
         * Preview goes either to a SurfaceTexture or to a SurfaceHolder, and one of them is set
         * before the preview starts.
         */
        void setPreviewTextureAsync(SurfaceTexture surfaceTexture);

        void setPreviewDisplayAsync(SurfaceHolder surfaceHolder);

        void startPreview();

        void startPreviewAsync();

        void stopPreview();

        /**
         * Every preview frame arrives as a byte array in the preview format.
         */
        void setPreviewDataCallback(PreviewCallback previewCb);

        /**
         * As in Camera, the buffered form fills arrays handed in through addCallbackBuffer instead
         * of allocating one per frame, and a frame with no free buffer is dropped.
         */
        void setPreviewDataCallbackWithBuffer(PreviewCallback previewCb);

        /**
         * Fires for the next frame only.
         */
        void setOneShotPreviewCallback(PreviewCallback previewCb);

        void addCallbackBuffer(byte[] callbackBuffer);

        /**
         * The callback's focused flag tells whether focus locked, and cancelAutoFocus stops a pass
         * in progress.
         */
        void autoFocus(AutoFocusCallback autoFocus);

        void cancelAutoFocus();

        /**
         * Reports when continuous focus starts moving (true) and when it stops (false).
         */
        void setAutoFocusMoveCallback(AutoFocusMoveCallback autoFocusMoveCb);

        /**
         * As with Camera.takePicture, the stages arrive in the order shutter, raw, postview, JPEG.
         */
        void takePicture(ShutterCallback shutterCb, PictureCallback rawPictureCb,
                PictureCallback postViewPictureCb, PictureCallback jpegPictureCb);

        /**
         * Clockwise rotation of the preview in degrees: 0, 90, 180 or 270.
         */
        void setDisplayOrientation(int displayOrientation);

        void setZoomChangeListener(ZoomChangeListener zoomCb);

        void setFaceDetectionListener(FaceDetectionListener faceDetectionCb);

        void startFaceDetection();

        void stopFaceDetection();

        void setErrorCallback(ErrorCallback errorCb);

        void setParameters(CameraParameters parameters);

        void setParametersAsync(CameraParameters parameters);

        CameraParameters getParameters();

        void resetParameters();

        /**
         * As with Camera.enableShutterSound, the result tells whether the setting could be
         * changed.
         */
        boolean enableShutterSound(boolean enabled);

        Object getCamera();

        /** Returns once every command queued before it has run. */
        void waitDone();
    }

    interface CameraParameters {
        /**
         * Gives all parameters as one string of key=value pairs joined by semicolons, the form
         * Camera.Parameters uses.
         */
        String flatten();

        String get(String key);

        /**
         * The raw setters reach keys that have no typed method here.
         */
        void set(String key, int value);

        void set(String key, String value);

        CameraSize getPreviewSize();

        void setPreviewSize(int width, int height);

        CameraSize getPictureSize();

        void setPictureSize(int width, int height);

        List<CameraSize> getSupportedPreviewSizes();

        List<CameraSize> getSupportedPictureSizes();

        /**
         * As in Camera.Parameters, this is null when video shares the preview sizes, and then so
         * is the preferred preview size for video.
         */
        List<CameraSize> getSupportedVideoSizes();

        CameraSize getPreferredPreviewSizeForVideo();

        int getPictureFormat();

        int getPreviewFormat();

        void setPreviewFrameRate(Integer previewFrameRate);

        List<Integer> getSupportedPreviewFrameRates();

        /**
         * The rates in this pair are scaled by 1000, so 30 fps is 30000. Each supported range is
         * an int[] holding its minimum and maximum.
         */
        void setPreviewFpsRange(int minFps, int maxFps);

        List<int[]> getSupportedPreviewFpsRange();

        /**
         * JPEG quality runs from 1 to 100.
         */
        void setJpegQuality(int jpegQuality);

        /**
         * Rotation in degrees (0, 90, 180 or 270) for the saved picture.
         */
        void setRotation(int rotation);

        void setGpsLatitude(double latitude);

        void setGpsLongitude(double longitude);

        void setGpsAltitude(double altitude);

        /**
         * The timestamp is in seconds since the epoch, as Camera.Parameters expects.
         */
        void setGpsTimestamp(long timestamp);

        void setGpsProcessingMethod(String processingMethod);

        /**
         * Clears every GPS field set above.
         */
        void removeGpsData();

        String getWhiteBalance();

        void setWhiteBalance(String value);

        List<String> getSupportedWhiteBalance();

        String getColorEffect();

        void setColorEffect(String value);

        List<String> getSupportedColorEffects();

        List<String> getSupportedAntibanding();

        void setAntibanding(String antibanding);

        String getSceneMode();

        void setSceneMode(String value);

        List<String> getSupportedSceneModes();

        String getFlashMode();

        void setFlashMode(String value);

        List<String> getSupportedFlashModes();

        String getFocusMode();

        void setFocusMode(String value);

        List<String> getSupportedFocusModes();

        /**
         * A maximum of 0 means the device takes no focus areas, and the list given to
         * setFocusAreas may not be longer than the maximum.
         */
        int getMaxNumFocusAreas();

        /**
         * Area rectangles use the -1000 to 1000 coordinate space of Camera.Area, each with a
         * weight.
         */
        void setFocusAreas(List<Camera.Area> focusAreas);

        int getMaxNumMeteringAreas();

        void setMeteringAreas(List<Camera.Area> meteringAreas);

        /**
         * Zoom is an index from 0 to getMaxZoom into getZoomRatios, where each ratio is the
         * magnification times 100, so 100 means no zoom.
         */
        int getZoom();

        void setZoom(int value);

        boolean isZoomSupported();

        int getMaxZoom();

        List<Integer> getZoomRatios();

        int getMaxExposureCompensation();

        int getMinExposureCompensation();

        float getExposureCompensationStep();

        /**
         * The value is a count of steps between the minimum and maximum. With a step of 0.5, a
         * value of 2 means +1 EV.
         */
        void setExposureCompensation(int value);

        /**
         * Each lock holds the current exposure or white balance until it is released with false.
         */
        void setAutoExposureLock(boolean toggle);

        void setAutoWhiteBalanceLock(boolean toggle);

        /**
         * Angles are in degrees.
         */
        float getHorizontalViewAngle();

        float getVerticalViewAngle();

        int getMaxNumDetectedFaces();

        /**
         * Pairs with setHdrMode and setHdr below.
         */
        boolean isHdrSupported();

        boolean isBurstSupported();

        /** Turns the HDR burst on or off and sets how many frames one shot takes. */
        void setHdrMode(boolean hdr, int frameCount);

        /**
         * The merge settings of an HDR shot: contrast, global contrast, saturation, base frame,
         * anti-ghosting, size, post sharpening, frame count and JPEG quality.
         */
        void setHdr(boolean hdr, float contrast, float globalContrast, int saturation,
                int baseFrame, int antiGhosting, int size, int postSharpening, int frameCount,
                int jpegQuality);
    }

    /**
     * A mutable width and height pair. The no-argument constructor leaves both at 0.
     */
    class CameraSize {
        public int width;
        public int height;

        public CameraSize() {
        }

        public CameraSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    interface ShutterCallback {
        /**
         * Fires at the moment of capture, before any picture data arrives.
         */
        void onShutter(CameraProxy camera);
    }

    interface PictureCallback {
        void onPictureTaken(byte[] data, CameraProxy camera);
    }

    interface PreviewCallback {
        void onPreviewFrame(byte[] data, CameraProxy camera);
    }

    interface AutoFocusCallback {
        void onAutoFocus(boolean focused, CameraProxy camera);
    }

    interface AutoFocusMoveCallback {
        void onAutoFocusMoving(boolean moving, CameraProxy camera);
    }

    interface ZoomChangeListener {
        /**
         * stopped is true on the last step of a smooth zoom.
         */
        void onZoomChange(int zoomValue, boolean stopped, CameraProxy camera);
    }

    interface FaceDetectionListener {
        /**
         * Face rectangles use the same -1000 to 1000 space as focus areas.
         */
        void onFaceDetection(Camera.Face[] faces, CameraProxy camera);
    }

    interface ErrorCallback {
        void onError(int error, CameraProxy camera);
    }
}
