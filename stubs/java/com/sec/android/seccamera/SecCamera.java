package com.sec.android.seccamera;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor's camera SDK class (a device camera, which is not part of this build): a
 * plain simulation with the calls SecCameraManager makes. Parameters are a key=value store; preview
 * frames (NV21) and pictures (JPEG) show a synthetic grey gradient at the current sizes, and the
 * scene has one face at the centre. Results are posted to the calling thread's looper (or given
 * at once on a thread without one); nothing runs on its own.
 */
public class SecCamera {
    public Parameters parameters = new Parameters();
    public boolean previewing;
    public boolean detectingFaces;
    public boolean shutterSound = true;
    public PreviewCallback previewCallback;
    public PreviewCallback bufferCallback;
    public PreviewCallback oneShotCallback;
    public ArrayDeque<byte[]> buffers = new ArrayDeque<byte[]>();
    public AutoFocusMoveCallback autoFocusMoveCallback;
    public AutoFocusCallback autoFocusCb;
    public OnZoomChangeListener zoomListener;
    public FaceDetectionListener faceListener;
    public ErrorCallback errorCallback;

    public static SecCamera open(int cameraId) {
        SecCamera camera = new SecCamera();
        Parameters p = camera.parameters;
        p.set("preview-size", "640x480");
        p.set("preview-size-values", "1280x720,640x480,320x240");
        p.set("picture-size", "640x480");
        p.set("picture-size-values", "1280x720,640x480,320x240");
        p.set("video-size-values", "1280x720,640x480,320x240");
        p.set("preferred-preview-size-for-video", "640x480");
        p.set("preview-format", "yuv420sp");
        p.set("preview-format-values", "yuv420sp");
        p.set("picture-format", "jpeg");
        p.set("preview-frame-rate", 30);
        p.set("preview-frame-rate-values", "15,30");
        p.set("preview-fps-range", "15000,30000");
        p.set("preview-fps-range-values", "(15000,30000),(30000,30000)");
        p.set("jpeg-quality", 95);
        p.set("rotation", 0);
        p.set("focus-mode", "auto");
        p.set("focus-mode-values", "auto,continuous-picture,infinity,fixed");
        p.set("max-num-focus-areas", 1);
        p.set("max-num-metering-areas", 1);
        p.set("auto-exposure-lock-supported", "true");
        p.set("auto-exposure-lock", "false");
        p.set("auto-whitebalance-lock-supported", "true");
        p.set("auto-whitebalance-lock", "false");
        p.set("max-num-detected-faces-hw", 3);
        p.set("zoom-supported", "true");
        p.set("zoom", 0);
        p.set("max-zoom", 4);
        p.set("zoom-ratios", "100,125,150,175,200");
        p.set("exposure-compensation", 0);
        p.set("max-exposure-compensation", 4);
        p.set("min-exposure-compensation", -4);
        p.set("exposure-compensation-step", "0.5");
        p.set("effect", "none");
        p.set("effect-values", "none,mono,negative,sepia");
        p.set("scene-mode", "auto");
        p.set("scene-mode-values", "auto,night,sports");
        p.set("flash-mode", "off");
        p.set("flash-mode-values", "off,on,auto,torch");
        p.set("whitebalance", "auto");
        p.set("whitebalance-values", "auto,daylight,cloudy-daylight,fluorescent,incandescent");
        p.set("antibanding", "auto");
        p.set("antibanding-values", "auto,50hz,60hz,off");
        p.set("horizontal-view-angle", "60.0");
        p.set("vertical-view-angle", "46.8");
        return camera;
    }

    public void release() {
        previewing = false;
        detectingFaces = false;
    }

    /**
     * Empty here, as are unlock, lock, and the preview surface and orientation setters, whereas a
     * device camera acts on its hardware for each of these calls.
     */
    public void reconnect() throws IOException {
    }

    public void unlock() {
    }

    public void lock() {
    }

    public void setPreviewTexture(SurfaceTexture surfaceTexture) throws IOException {
    }

    public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
    }

    public void setDisplayOrientation(int degrees) {
    }

    public void startPreview() {
        previewing = true;
        deliverFrames();
    }

    public void stopPreview() {
        previewing = false;
    }

    public void setPreviewCallback(PreviewCallback cb) {
        previewCallback = cb;
        deliverFrames();
    }

    public void setPreviewCallbackWithBuffer(PreviewCallback cb) {
        bufferCallback = cb;
        deliverFrames();
    }

    public void addCallbackBuffer(byte[] buffer) {
        buffers.add(buffer);
        deliverFrames();
    }

    public void setOneShotPreviewCallback(PreviewCallback cb) {
        oneShotCallback = cb;
        deliverFrames();
    }

    // One frame to each preview callback, while the preview runs.
    void deliverFrames() {
        if (!previewing) return;
        post(new Runnable() {
            @Override
            public void run() {
                if (!previewing) return;
                Size size = parameters.getPreviewSize();
                if (oneShotCallback != null) {
                    PreviewCallback cb = oneShotCallback;
                    oneShotCallback = null;
                    cb.onPreviewFrame(frame(size, null), SecCamera.this);
                }
                if (bufferCallback != null && !buffers.isEmpty()) {
                    byte[] buffer = buffers.poll();
                    // A buffer too small for the frame is dropped, as on a device.
                    if (buffer.length >= size.width * size.height * 3 / 2) {
                        bufferCallback.onPreviewFrame(frame(size, buffer), SecCamera.this);
                    }
                }
                if (previewCallback != null) {
                    previewCallback.onPreviewFrame(frame(size, null), SecCamera.this);
                }
            }
        });
    }

    // Grey level of the synthetic scene at (x, y).
    static int luma(int x, int y, int w, int h) {
        return (x + y) * 255 / Math.max(1, w + h - 2);
    }

    // NV21 frame of the scene: grey Y plane, neutral chroma.
    static byte[] frame(Size size, byte[] buffer) {
        int w = size.width;
        int h = size.height;
        byte[] data = buffer != null ? buffer : new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                data[y * w + x] = (byte) luma(x, y, w, h);
            }
        }
        for (int i = w * h; i < w * h * 3 / 2; i++) {
            data[i] = (byte) 128;
        }
        return data;
    }

    // JPEG of the scene at the picture size and quality.
    byte[] jpeg() {
        Size size = parameters.getPictureSize();
        int w = size.width;
        int h = size.height;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int v = luma(x, y, w, h);
                pixels[y * w + x] = 0xff000000 | (v << 16) | (v << 8) | v;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, parameters.getInt("jpeg-quality", 95), out);
        bitmap.recycle();
        return out.toByteArray();
    }

    public void takePicture(final ShutterCallback shutter, final PictureCallback raw,
            final PictureCallback postview, final PictureCallback jpeg) {
        // The preview stops for the capture, as on a device.
        previewing = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) shutter.onShutter();
                if (raw != null) raw.onPictureTaken(null, SecCamera.this);
                if (postview != null) postview.onPictureTaken(null, SecCamera.this);
                if (jpeg != null) jpeg.onPictureTaken(jpeg(), SecCamera.this);
            }
        });
    }

    public void autoFocus(final AutoFocusCallback cb) {
        if (cb == null) return;
        String mode = parameters.getFocusMode();
        // The result depends only on the focus mode and involves no focusing: auto, macro and
        // continuous modes report 1 and any other mode reports 0. A device camera instead reports
        // whether focus was actually reached.
        final int result = ("auto".equals(mode) || "macro".equals(mode)
                || (mode != null && mode.startsWith("continuous-"))) ? 1 : 0;
        post(new Runnable() {
            @Override
            public void run() {
                cb.onAutoFocus(result, SecCamera.this);
            }
        });
    }

    public void cancelAutoFocus() {
    }

    /**
     * This callback, the zoom listener and the error callback are only stored and never called
     * here, whereas a device camera reports focus movement, zoom steps and errors through them.
     */
    public void setAutoFocusMoveCallback(AutoFocusMoveCallback cb) {
        autoFocusMoveCallback = cb;
    }

    public void setAutoFocusCb(AutoFocusCallback cb) {
        autoFocusCb = cb;
    }

    public void setZoomChangeListener(OnZoomChangeListener listener) {
        zoomListener = listener;
    }

    public void setFaceDetectionListener(FaceDetectionListener listener) {
        faceListener = listener;
    }

    /**
     * Each call reports the same face once, whereas a device camera keeps reporting faces as
     * frames arrive.
     */
    public void startFaceDetection() {
        detectingFaces = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (!detectingFaces || faceListener == null) return;
                // One face at the centre, in driver coordinates (-1000..1000).
                Face face = new Face();
                face.rect = new Rect(-200, -250, 200, 250);
                face.score = 100;
                face.id = 1;
                face.leftEye = new Point(-90, -80);
                face.rightEye = new Point(90, -80);
                face.mouth = new Point(0, 120);
                faceListener.onFaceDetection(new Face[] {face}, SecCamera.this);
            }
        });
    }

    public void stopFaceDetection() {
        detectingFaces = false;
    }

    public void setErrorCallback(ErrorCallback cb) {
        errorCallback = cb;
    }

    public void setParameters(Parameters params) {
        parameters = params.copy();
    }

    public Parameters getParameters() {
        return parameters.copy();
    }

    public boolean enableShutterSound(boolean enabled) {
        shutterSound = enabled;
        return shutterSound;
    }

    // Runs r on the calling thread's looper, or at once without one.
    void post(Runnable r) {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            r.run();
        } else {
            new Handler(looper).post(r);
        }
    }

    public static class Size {
        public int width;
        public int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class Area {
        public Rect rect;
        public int weight;

        public Area(Rect rect, int weight) {
            this.rect = rect;
            this.weight = weight;
        }
    }

    public static class Face {
        public Rect rect;
        public int score;
        public int id = -1;
        public Point leftEye;
        public Point rightEye;
        public Point mouth;
    }

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data, SecCamera camera);
    }

    public interface PreviewCallback {
        void onPreviewFrame(byte[] data, SecCamera camera);
    }

    /** result: 0 failure, 1 success, 2 moving, 3 stopped. */
    public interface AutoFocusCallback {
        void onAutoFocus(int result, SecCamera camera);
    }

    public interface AutoFocusMoveCallback {
        void onAutoFocusMoving(boolean start, SecCamera camera);
    }

    public interface OnZoomChangeListener {
        void onZoomChange(int zoomValue, boolean stopped, SecCamera camera);
    }

    public interface FaceDetectionListener {
        void onFaceDetection(Face[] faces, SecCamera camera);
    }

    public interface ErrorCallback {
        void onError(int error, SecCamera camera);
    }

    /** Camera settings as "key=value" pairs, with typed views under the usual key names. */
    public static class Parameters {
        public LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

        Parameters copy() {
            Parameters p = new Parameters();
            p.map.putAll(map);
            return p;
        }

        public String flatten() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : map.entrySet()) {
                if (sb.length() > 0) sb.append(';');
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
            return sb.toString();
        }

        public void unflatten(String flattened) {
            map.clear();
            for (String pair : flattened.split(";")) {
                int eq = pair.indexOf('=');
                if (eq < 0) continue;
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }

        public void set(String key, String value) {
            map.put(key, value);
        }

        public void set(String key, int value) {
            map.put(key, Integer.toString(value));
        }

        public String get(String key) {
            return map.get(key);
        }

        int getInt(String key, int def) {
            String v = map.get(key);
            return v == null ? def : Integer.parseInt(v);
        }

        float getFloat(String key, float def) {
            String v = map.get(key);
            return v == null ? def : Float.parseFloat(v);
        }

        // Values of a "...-values" style key, or null when it is missing.
        List<String> getList(String key) {
            String v = map.get(key);
            if (v == null) return null;
            List<String> list = new ArrayList<String>();
            for (String s : v.split(",")) list.add(s);
            return list;
        }

        List<Integer> getIntList(String key) {
            List<String> strings = getList(key);
            if (strings == null) return null;
            List<Integer> list = new ArrayList<Integer>();
            for (String s : strings) list.add(Integer.parseInt(s));
            return list;
        }

        static Size parseSize(String s) {
            if (s == null) return null;
            int x = s.indexOf('x');
            return new Size(Integer.parseInt(s.substring(0, x)), Integer.parseInt(s.substring(x + 1)));
        }

        List<Size> getSizeList(String key) {
            List<String> strings = getList(key);
            if (strings == null) return null;
            List<Size> list = new ArrayList<Size>();
            for (String s : strings) list.add(parseSize(s));
            return list;
        }

        public Size getPreviewSize() {
            return parseSize(get("preview-size"));
        }

        public void setPreviewSize(int width, int height) {
            set("preview-size", width + "x" + height);
        }

        public Size getPictureSize() {
            return parseSize(get("picture-size"));
        }

        public void setPictureSize(int width, int height) {
            set("picture-size", width + "x" + height);
        }

        public Size getPreferredPreviewSizeForVideo() {
            return parseSize(get("preferred-preview-size-for-video"));
        }

        public List<Size> getSupportedPreviewSizes() {
            return getSizeList("preview-size-values");
        }

        public List<Size> getSupportedPictureSizes() {
            return getSizeList("picture-size-values");
        }

        public List<Size> getSupportedVideoSizes() {
            return getSizeList("video-size-values");
        }

        public int getPreviewFormat() {
            String f = get("preview-format");
            if ("yuv420sp".equals(f)) return ImageFormat.NV21;
            if ("yuv422sp".equals(f)) return ImageFormat.NV16;
            if ("yuv422i-yuyv".equals(f)) return ImageFormat.YUY2;
            if ("yuv420p".equals(f)) return ImageFormat.YV12;
            return ImageFormat.UNKNOWN;
        }

        public void setPreviewFrameRate(int fps) {
            set("preview-frame-rate", fps);
        }

        public List<Integer> getSupportedPreviewFrameRates() {
            return getIntList("preview-frame-rate-values");
        }

        public void setPreviewFpsRange(int min, int max) {
            set("preview-fps-range", min + "," + max);
        }

        // "(min,max),(min,max)"
        public List<int[]> getSupportedPreviewFpsRange() {
            String v = get("preview-fps-range-values");
            if (v == null) return null;
            List<int[]> list = new ArrayList<int[]>();
            for (String range : v.replace("(", "").split("\\),?")) {
                String[] parts = range.split(",");
                list.add(new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])});
            }
            return list;
        }

        public void setJpegQuality(int quality) {
            set("jpeg-quality", quality);
        }

        public void setRotation(int rotation) {
            set("rotation", rotation);
        }

        public void setGpsLatitude(double latitude) {
            set("gps-latitude", Double.toString(latitude));
        }

        public void setGpsLongitude(double longitude) {
            set("gps-longitude", Double.toString(longitude));
        }

        public void setGpsAltitude(double altitude) {
            set("gps-altitude", Double.toString(altitude));
        }

        public void setGpsTimestamp(long timestamp) {
            set("gps-timestamp", Long.toString(timestamp));
        }

        public void setGpsProcessingMethod(String method) {
            set("gps-processing-method", method);
        }

        public void removeGpsData() {
            map.remove("gps-latitude");
            map.remove("gps-longitude");
            map.remove("gps-altitude");
            map.remove("gps-timestamp");
            map.remove("gps-processing-method");
        }

        public String getWhiteBalance() {
            return get("whitebalance");
        }

        public void setWhiteBalance(String value) {
            set("whitebalance", value);
        }

        public List<String> getSupportedWhiteBalance() {
            return getList("whitebalance-values");
        }

        public String getColorEffect() {
            return get("effect");
        }

        public void setColorEffect(String value) {
            set("effect", value);
        }

        public List<String> getSupportedColorEffects() {
            return getList("effect-values");
        }

        public void setAntibanding(String value) {
            set("antibanding", value);
        }

        public List<String> getSupportedAntibanding() {
            return getList("antibanding-values");
        }

        public String getSceneMode() {
            return get("scene-mode");
        }

        public void setSceneMode(String value) {
            set("scene-mode", value);
        }

        public List<String> getSupportedSceneModes() {
            return getList("scene-mode-values");
        }

        public String getFlashMode() {
            return get("flash-mode");
        }

        public void setFlashMode(String value) {
            set("flash-mode", value);
        }

        public List<String> getSupportedFlashModes() {
            return getList("flash-mode-values");
        }

        public String getFocusMode() {
            return get("focus-mode");
        }

        public void setFocusMode(String value) {
            set("focus-mode", value);
        }

        public List<String> getSupportedFocusModes() {
            return getList("focus-mode-values");
        }

        public int getMaxNumFocusAreas() {
            return getInt("max-num-focus-areas", 0);
        }

        public void setFocusAreas(List<Area> areas) {
            set("focus-areas", areasString(areas));
        }

        public int getMaxNumMeteringAreas() {
            return getInt("max-num-metering-areas", 0);
        }

        public void setMeteringAreas(List<Area> areas) {
            set("metering-areas", areasString(areas));
        }

        // "(left,top,right,bottom,weight),..."; no areas is "(0,0,0,0,0)".
        static String areasString(List<Area> areas) {
            if (areas == null || areas.isEmpty()) return "(0,0,0,0,0)";
            StringBuilder sb = new StringBuilder();
            for (Area a : areas) {
                if (sb.length() > 0) sb.append(',');
                sb.append('(').append(a.rect.left).append(',').append(a.rect.top).append(',')
                        .append(a.rect.right).append(',').append(a.rect.bottom).append(',')
                        .append(a.weight).append(')');
            }
            return sb.toString();
        }

        public int getZoom() {
            return getInt("zoom", 0);
        }

        public void setZoom(int value) {
            set("zoom", value);
        }

        public boolean isZoomSupported() {
            return "true".equals(get("zoom-supported"));
        }

        public int getMaxZoom() {
            return getInt("max-zoom", 0);
        }

        public List<Integer> getZoomRatios() {
            return getIntList("zoom-ratios");
        }

        public int getMaxExposureCompensation() {
            return getInt("max-exposure-compensation", 0);
        }

        public int getMinExposureCompensation() {
            return getInt("min-exposure-compensation", 0);
        }

        public float getExposureCompensationStep() {
            return getFloat("exposure-compensation-step", 0f);
        }

        public void setExposureCompensation(int value) {
            set("exposure-compensation", value);
        }

        public void setAutoExposureLock(boolean toggle) {
            set("auto-exposure-lock", Boolean.toString(toggle));
        }

        public void setAutoWhiteBalanceLock(boolean toggle) {
            set("auto-whitebalance-lock", Boolean.toString(toggle));
        }

        public float getHorizontalViewAngle() {
            return getFloat("horizontal-view-angle", 0f);
        }

        public float getVerticalViewAngle() {
            return getFloat("vertical-view-angle", 0f);
        }

        public int getMaxNumDetectedFaces() {
            return getInt("max-num-detected-faces-hw", 0);
        }
    }
}
