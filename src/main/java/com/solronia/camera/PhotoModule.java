/*
 * Runs the camera screen: init wires views, overlays and buttons, onResumeAfterSuper opens camera
 * 0 and starts the preview, and pause closes it. A shutter press toggles video recording or runs a
 * focus pass, and capture takes a picture whose raw frame and JPEG are saved on one save thread;
 * an HDR burst is read back from the native frame store, merged and written as a JPEG. The
 * previewing and capturing flags keep a second capture out until onCaptureDone restarts the
 * preview. The focus manager calls back through setFocusParameters and autoFocus to push modes and
 * areas to the camera.
 */
package com.solronia.camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.camera.capture.CameraController;
import app.camera.capture.CameraUtil;
import app.camera.capture.FocusManager;
import app.camera.capture.IdleTaskHandler;
import app.camera.capture.MediaRecorderWrapper;
import app.camera.capture.PhotoUiHandler;
import app.camera.capture.PictureCapture;
import app.camera.capture.PreviewIdleTasks;
import app.camera.capture.ProgressUpdater;
import app.camera.capture.SecCameraManager;
import app.camera.capture.SettingsStore;
import app.camera.capture.VideoRecorder;
import app.camera.core.util.errors.CameraErrorReporter;
import app.ui.overlay.AutoFocusTask;
import app.ui.overlay.FocusAreaOverlay;
import app.ui.overlay.HorizonIndicator;
import app.ui.overlay.LayoutChangeListener;
import app.ui.overlay.PreviewFrame;
import app.ui.overlay.RenderOverlay;
import com.solronia.camera.ui.FaceView;
import com.solronia.snap.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The photo and video module of the camera screen: it opens the camera, runs focus, takes
 * photos (HDR bursts merged here), records video and saves the results in the photo folder.
 */
public class PhotoModule implements PhotoUiHandler, FocusManager.FocusCallback {
    static {
        // Loaded when the class is first used, so the native frame methods below resolve before
        // any burst frame is stored or read.
        System.loadLibrary("jni_filtershow_filters");
    }

    /**
     * Passed to the back end as the burst length whenever capture sets up an HDR shot.
     */
    public static final int HDR_FRAME_COUNT = 3;
    /**
     * Handed to the focus manager in openCamera as the focus modes it may use.
     */
    public static final String[] FOCUS_MODES = {"continuous-picture", "auto"};
    /** EXIF orientation of a JPEG turned by 0, 90, 180 and 270 degrees. */
    public static final int[] EXIF_ORIENTATIONS = {ExifInterface.ORIENTATION_NORMAL,
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_180,
            ExifInterface.ORIENTATION_ROTATE_270};
    /** Mode 2 of the mode controller: the shutter records video. */
    public static boolean videoMode;

    /** Stores one YUV 4:2:2 (YUYV) frame of a burst under its index. */
    public static native void nativeSetImage422(byte[] data, int width, int height, int index);

    /** Reads a stored burst frame back as NV21. */
    public static native void nativeGetImage(byte[] nv21Out, int width, int height, int index);

    public CameraActivity activity;
    public CameraController controller;
    public CameraManager cameraManager;
    public CameraManager.CameraProxy cameraProxy;
    public CameraManager.CameraParameters parameters;
    public FocusManager focusManager;
    public SettingsStore settings;
    public ViewGroup root;
    public PreviewFrame previewFrame;
    public RenderOverlay overlay;
    public AutoFocusTask autoFocusTask;
    public FocusAreaOverlay meteringOverlay;
    public FocusAreaOverlay focusAreaOverlay;
    public HorizonIndicator horizonIndicator;
    public FaceView faceView;
    public ProgressBar progressBar;
    public ImageView thumbnail;
    public SurfaceTexture surfaceTexture;
    /**
     * Callbacks from the camera, the recorder and the save thread post here, so views and module
     * state are changed on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker, so DNG and JPEG saves run in the order they were queued and never at the same
     * time; onDestroy shuts it down.
     */
    public final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
    public SensorManager sensorManager;
    /**
     * True from startPreview until closeCamera; the shutter and tap handlers ignore input while it
     * is false.
     */
    public boolean previewing;
    /**
     * Set by capture and cleared by onCaptureDone or closeCamera; while it is true further shutter
     * presses and taps are ignored.
     */
    public boolean capturing;
    /**
     * Chosen anew for each capture and read on the save thread to choose the burst merge over a
     * plain JPEG write.
     */
    public boolean hdrCapture;
    /**
     * Set when startPreview queues its idle handler, so later preview restarts do not queue
     * another one.
     */
    public boolean idleTaskQueued;
    /**
     * Device orientation rounded to 0, 90, 180 or 270 by onOrientationChanged; rotation() adds it
     * to the sensor mounting.
     */
    public int orientation;
    /** How the back camera's sensor is mounted against the device's natural orientation. */
    public int sensorOrientation;
    /**
     * Non-null only while a recording runs or is paused; stopRecording and the failure path in
     * startRecording set it back to null.
     */
    public VideoRecorder recorder;
    /**
     * Flipped by the play/pause key; startRecording clears it for each new recording.
     */
    public boolean recordingPaused;

    /**
     * Passed to takePicture; it only logs the moment of the shutter.
     */
    public static class ShutterCallback implements CameraManager.ShutterCallback {
        @Override
        public void onShutter(CameraManager.CameraProxy camera) {
            Log.i("PhotoModule", "shutter");
        }
    }

    /** Reports the HDR merge's progress to the progress bar; a negative value hides it. */
    public static class ProgressCallback {
        public final PhotoModule module;

        public ProgressCallback(PhotoModule module) {
            this.module = module;
        }

        /**
         * Called from the save thread during the merge; the update is posted so the progress bar
         * is changed on the main thread.
         */
        public void onProgress(int progress) {
            module.mainHandler.post(new ProgressUpdater(this, progress));
        }
    }

    /**
     * Must run before the resume callbacks: it finds the views, builds the controller and
     * overlays, and fetches the sensor manager that onResumeAfterSuper and onPauseBeforeSuper use.
     */
    @Override
    public void init(CameraActivity activity, View view, boolean tapToFocus) {
        this.activity = activity;
        // The error reporter is static; its context is set here, ahead of the first report
        // openCamera can make.
        CameraErrorReporter.context = activity.getApplicationContext();
        settings = new SettingsStore(activity);
        root = (ViewGroup) view;
        previewFrame = view.findViewById(R.id.preview_frame);
        overlay = view.findViewById(R.id.render_overlay);
        faceView = view.findViewById(R.id.face_view);
        progressBar = view.findViewById(R.id.hdr_progress);
        thumbnail = view.findViewById(R.id.thumbnail);
        // The controller holds the preference group read by capture and the mode controller used
        // by onBackPressed.
        controller = new CameraController(this, previewFrame);
        controller.addControls(view.findViewById(R.id.quick_controls));

        horizonIndicator = new HorizonIndicator(activity);
        overlay.addRenderer(horizonIndicator);
        // Both area overlays share one listener that forwards the area and its type to
        // onFocusAreaChanged.
        meteringOverlay = new FocusAreaOverlay(activity, 1);
        focusAreaOverlay = new FocusAreaOverlay(activity, 0);
        // Stays hidden until setFocusParameters finds the matching focus mode.
        focusAreaOverlay.visible = false;
        FocusAreaOverlay.FocusAreaListener areaListener = new FocusAreaOverlay.FocusAreaListener() {
            @Override
            public void onAreaChanged(int type, Rect area) {
                onFocusAreaChanged(type, area);
            }
        };
        meteringOverlay.areaListener = areaListener;
        focusAreaOverlay.areaListener = areaListener;
        overlay.addRenderer(meteringOverlay);
        overlay.addRenderer(focusAreaOverlay);
        autoFocusTask = new AutoFocusTask();
        overlay.addRenderer(autoFocusTask);
        // Without tapToFocus no gesture detector is set, so taps never reach onSingleTapUp.
        if (tapToFocus) {
            overlay.gestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Claiming the down event lets the detector follow the rest of the gesture and
                    // report the tap.
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    PhotoModule.this.onSingleTapUp(overlay, (int) e.getX(), (int) e.getY());
                    return true;
                }
            });
        }
        previewFrame.setLayoutChangeListener(new LayoutChangeListener() {
            @Override
            public void onLayoutChanged(View v, int left, int top, int right, int bottom) {
                // The focus manager does not exist before openCamera; openCamera sets the size
                // itself when the frame is already laid out.
                if (focusManager != null) {
                    focusManager.setPreviewSize(right - left, bottom - top);
                }
            }
        });
        previewFrame.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                surfaceTexture = texture;
                // A texture arriving after the preview started means startPreview ran without one,
                // so the preview is restarted to attach it.
                if (previewing) {
                    cameraProxy.stopPreview();
                    startPreview();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // Cleared so a later startPreview does not attach a dead texture; returning true
                // lets the view release it.
                surfaceTexture = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        view.findViewById(R.id.shutter_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShutterButtonClick();
            }
        });
        view.findViewById(R.id.settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.showSettingsPopup(root);
            }
        });
        view.findViewById(R.id.hdr_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoModule.this.activity.startActivity(
                        new Intent(PhotoModule.this.activity, HDRActivity.class));
            }
        });
        sensorManager = (SensorManager) activity.getSystemService(CameraActivity.SENSOR_SERVICE);
    }

    /**
     * Turns accelerometer readings into the horizon indicator's tilt and pitch; it is registered
     * only between resume and pause.
     */
    public final SensorEventListener levelListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // Tilt is the turn about the screen's normal, from the nearest quarter turn; pitch is
            // how far the screen leans forward or back.
            double angle = Math.toDegrees(Math.atan2(x, y));
            // Example: an angle of 93 degrees gives round(1.03) = 1 and a tilt of 3; the tilt
            // always lies between -45 and 45.
            horizonIndicator.tilt = (float) (angle - 90 * Math.round(angle / 90));
            // Lying flat puts all of gravity on z and gives a pitch near 90; held upright, z is
            // near 0 and so is the pitch.
            horizonIndicator.pitch = (float) Math.toDegrees(Math.atan2(z, Math.hypot(x, y)));
            // Within half a degree of a quarter turn counts as level.
            horizonIndicator.levelled = Math.abs(horizonIndicator.tilt) < 0.5f;
            horizonIndicator.update();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Runs on every resume: it opens camera 0, reads its parameters and mounting, builds a fresh
     * focus manager bound to those parameters, hooks the error and face callbacks, applies the
     * saved preferences and starts the preview, in that order.
     */
    public void openCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The camera opens on the resume that follows the permission's answer.
            return;
        }
        if (cameraManager == null) {
            // Chosen once from Build.MANUFACTURER and kept across pause and resume; later opens
            // reuse the same manager.
            cameraManager = "samsung".equalsIgnoreCase(Build.MANUFACTURER)
                    ? SecCameraManager.instance : new PictureCapture();
        }
        try {
            cameraProxy = cameraManager.openCamera(0);
        } catch (RuntimeException e) {
            // No permission yet, or the camera is in use.
            Log.e("PhotoModule", "Cannot open the camera", e);
        }
        // Reached both when opening threw and when it returned null; nothing below runs without a
        // camera.
        if (cameraProxy == null) {
            CameraErrorReporter.report(1);
            return;
        }
        // This object is the one that setFocusParameters and capture later edit and send back with
        // setParameters.
        parameters = cameraProxy.getParameters();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        // Kept for rotation(), which adds it to the device orientation.
        sensorOrientation = info.orientation;
        focusManager = new FocusManager(settings, FOCUS_MODES, parameters, this, false,
                Looper.getMainLooper());
        focusManager.focusIndicator = autoFocusTask;
        focusManager.faceView = faceView;
        focusManager.setDisplayRotation(0);
        // Before the first layout the frame has zero width; the layout listener supplies the size
        // later.
        if (previewFrame.getWidth() > 0) {
            focusManager.setPreviewSize(previewFrame.getWidth(), previewFrame.getHeight());
        }
        controller.onCameraOpened(parameters);
        cameraProxy.setErrorCallback(new CameraManager.ErrorCallback() {
            @Override
            public void onError(int error, CameraManager.CameraProxy camera) {
                CameraErrorReporter.report(error);
            }
        });
        cameraProxy.setFaceDetectionListener(new CameraManager.FaceDetectionListener() {
            @Override
            public void onFaceDetection(final Camera.Face[] faces, CameraManager.CameraProxy camera) {
                // Posted so the face view and the focus indicator change on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        faceView.setFaces(faces);
                        focusManager.updateFocusIndicator();
                    }
                });
            }
        });
        // The saved preferences reach the camera before the preview starts.
        controller.applyPreferences();
        startPreview();
    }

    /**
     * Called after opening, after each capture and when a new texture arrives; it attaches the
     * texture when there is one, starts the preview and face detection, and marks the module as
     * previewing.
     */
    public void startPreview() {
        // With no texture yet the preview starts unattached; the texture listener restarts it once
        // a texture is available.
        if (surfaceTexture != null) {
            cameraProxy.setPreviewTextureAsync(surfaceTexture);
        }
        cameraProxy.startPreview();
        // Face detection stops with the preview and with takePicture; it starts again with it.
        if (parameters.getMaxNumDetectedFaces() > 0) {
            cameraProxy.startFaceDetection();
        }
        previewing = true;
        if (!idleTaskQueued) {
            idleTaskQueued = true;
            // An idle handler runs only when the calling thread's message queue has nothing else
            // waiting.
            Looper.myQueue().addIdleHandler(new IdleTaskHandler(this));
        }
    }

    /**
     * Returns at once when no camera is open.
     */
    public void closeCamera() {
        if (cameraProxy == null) {
            return;
        }
        // Recording stops first because stopRecording relocks the camera through cameraProxy,
        // which must still be set.
        stopRecording();
        focusManager.cancelFocus();
        focusManager.removePendingMessages();
        // Callbacks are removed before release so none arrives for a camera that is gone.
        cameraProxy.setFaceDetectionListener(null);
        cameraProxy.setErrorCallback(null);
        cameraProxy.stopPreview();
        cameraProxy.release();
        cameraProxy = null;
        parameters = null;
        previewing = false;
        // Cleared so the shutter works after the next open even if a capture never finished.
        capturing = false;
    }

    /** Sends the focus mode, focus and metering areas and exposure lock with the parameters. */
    @Override
    public void setFocusParameters() {
        // There are no parameters between closeCamera and the next open; focus changes are dropped
        // then.
        if (parameters == null) {
            return;
        }
        FocusManager fm = focusManager;
        String mode = fm.getFocusMode();
        parameters.setFocusMode(mode);
        // The area overlay is shown only while this exact mode string is selected.
        focusAreaOverlay.visible = "mw_continuous-picture".equals(mode);
        focusAreaOverlay.update();
        if (fm.maxFocusAreasSupported) {
            parameters.setFocusAreas(fm.focusAreas);
        }
        if (fm.meteringSupported && parameters.getMaxNumMeteringAreas() > 0) {
            parameters.setMeteringAreas(fm.meteringAreas);
        }
        // The lock path also runs for a white-balance lock alone; only an exposure lock is set.
        if (CameraUtil.isAutoExposureLockSupported(parameters)) {
            parameters.setAutoExposureLock(fm.exposureLocked);
        }
        // All the changes above reach the camera in one setParameters call.
        cameraProxy.setParameters(parameters);
    }

    public void onShutterButtonClick() {
        // Nothing happens without an open camera, before the preview runs or while a capture is in
        // progress.
        if (cameraProxy == null || !previewing || capturing) {
            return;
        }
        if (videoMode) {
            if (recorder == null) {
                startRecording();
            } else {
                stopRecording();
            }
            return;
        }
        FocusManager fm = focusManager;
        // A focus pass runs first unless the point is in focus already or the mode has none.
        fm.autoFocusEnabled = fm.ready && fm.isAutoFocusMode() && fm.focusState != 3
                && fm.focusState != 4;
        // tryAutoFocus runs only when a focus pass is wanted and the state is not 1;
        // startAutoFocus below runs on every photo press.
        if (fm.autoFocusEnabled && fm.focusState != 1) {
            fm.tryAutoFocus();
        }
        fm.startAutoFocus();
    }

    public void onFocusAreaChanged(int type, Rect area) {
        // Areas are ignored until the focus manager reports itself ready.
        if (focusManager == null || !focusManager.ready) {
            return;
        }
        // Type 1 goes to focusOnRect; every other type becomes the only focus area, with weight 1,
        // and is pushed to the camera at once.
        if (type == 1) {
            focusManager.focusOnRect(area);
        } else {
            Rect rect = new Rect();
            // The focus manager converts the overlay's rectangle into the area stored below.
            focusManager.calculateMeteringArea(area.left, area.top, area.right, area.bottom, rect);
            focusManager.focusAreas = new ArrayList<Camera.Area>();
            focusManager.focusAreas.add(new Camera.Area(rect, 1));
            setFocusParameters();
        }
    }

    @Override
    public void onSingleTapUp(View view, int x, int y) {
        FocusManager fm = focusManager;
        // Ignored before the focus manager is ready, without a preview and during a capture.
        if (fm == null || !fm.ready || !previewing || capturing) {
            return;
        }
        Rect area = new Rect();
        fm.calculateFocusArea(x, y, 1f, area);
        // The tap's area replaces any earlier focus areas before focusOnRect runs.
        fm.focusAreas = new ArrayList<Camera.Area>();
        fm.focusAreas.add(new Camera.Area(area, 1));
        // The ring's half size is a tenth of the shorter preview side: a 1920 by 1080 preview
        // gives 108, so a 216-pixel square centred on the tap.
        int half = Math.min(fm.previewWidth, fm.previewHeight) / 10;
        fm.focusOnRect(new Rect(x - half, y - half, x + half, y + half));
    }

    @Override
    public boolean capture() {
        // Returns false when no camera is open or a capture is already running; capturing
        // otherwise stays true until onCaptureDone.
        if (cameraProxy == null || capturing) {
            return false;
        }
        // Set before anything else so a second call returns false at once.
        capturing = true;
        String size = controller.preferenceGroup.preferenceMap
                .get("pref_camera_picturesize_key").getValue();
        // Fast mode takes one plain JPEG; otherwise a back end with HDR shoots a burst.
        hdrCapture = parameters.isHdrSupported() && !"Fast".equals(size);
        if (hdrCapture) {
            // Seven values read from shared preferences go to setHdr together with
            // HDR_FRAME_COUNT.
            int[] v = HDRActivity.readHdrValues(SettingsStore.getSharedPreferences(activity));
            parameters.setHdr(true, v[0], v[1], v[2], v[3], v[4], v[5], v[6], HDR_FRAME_COUNT, 95);
        } else {
            parameters.setHdrMode(false, 1);
        }
        // Read once and captured by the callbacks, so turning the device during the save does not
        // change the saved orientation.
        final int rotation = rotation();
        parameters.setRotation(rotation);
        cameraProxy.setParameters(parameters);
        // Fixed now for the DNG writer, since closeCamera may clear parameters before the raw data
        // arrives.
        final CameraManager.CameraSize pictureSize = parameters.getPictureSize();
        CameraManager.PictureCallback raw = new CameraManager.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, CameraManager.CameraProxy camera) {
                // No DNG is written when the raw buffer is null; the JPEG path still runs.
                if (data != null) {
                    saveExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            saveDng(data, pictureSize, rotation);
                        }
                    });
                }
            }
        };
        CameraManager.PictureCallback jpeg = new CameraManager.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, final CameraManager.CameraProxy camera) {
                // Even a null buffer is queued; onPictureData reports it and ends the capture.
                saveExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        onPictureData(data, camera, rotation);
                    }
                });
            }
        };
        cameraProxy.takePicture(new ShutterCallback(), raw, null, jpeg);
        return true;
    }

    /** Runs on the save thread: saves the JPEG, or merges and saves the burst. */
    public void onPictureData(byte[] data, CameraManager.CameraProxy camera, int rotation) {
        // A null JPEG buffer shows a failure toast and still ends the capture so the preview
        // restarts.
        if (data == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.picture_failed, Toast.LENGTH_SHORT).show();
                    onCaptureDone();
                }
            });
            return;
        }
        try {
            // The burst path needs both an HDR capture and a back end that hands over a
            // CaptureStep; the JPEG bytes are then unused and the merged frames are saved instead.
            if (hdrCapture && camera instanceof PictureCapture.CaptureStep) {
                PictureCapture.CaptureStep step = (PictureCapture.CaptureStep) camera;
                ProgressCallback progress = new ProgressCallback(this);
                try {
                    Bitmap merged = mergeHdr(step.capture.settings, progress);
                    File file = newFile(".jpg");
                    try (OutputStream out = new FileOutputStream(file)) {
                        // The quality comes from the capture's own settings.
                        merged.compress(Bitmap.CompressFormat.JPEG, step.capture.settings.jpegQuality, out);
                    }
                    // The frames are not turned: the JPEG says how to show it.
                    ExifInterface exif = new ExifInterface(file.getPath());
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                            String.valueOf(EXIF_ORIENTATIONS[rotation / 90]));
                    exif.saveAttributes();
                } finally {
                    // The bar goes, and the next burst may start now.
                    progress.onProgress(-1);
                    step.semaphore.release();
                }
            } else {
                // Plain JPEG bytes are written as received, unchanged.
                File file = newFile(".jpg");
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.e("PhotoModule", "Cannot save the picture", e);
            CameraErrorReporter.report(5);
        }
        // Posted because this runs on the save thread and onCaptureDone changes views and the
        // camera.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onCaptureDone();
            }
        });
    }

    /**
     * Runs on the main thread after each capture, whether the save worked or not.
     */
    public void onCaptureDone() {
        capturing = false;
        // A pause may have closed the camera while the save ran.
        if (cameraProxy != null) {
            startPreview();
        }
        // The focus pass ends with the capture: the ring clears and faces are taken again.
        faceView.blocked = false;
        faceView.clear();
        autoFocusTask.clear();
    }

    /**
     * Makes the photo folder if needed and names the file from the current time to the
     * millisecond; only .mp4 gets the VID_ prefix, so .jpg and .dng files both start with IMG_.
     */
    public File newFile(String suffix) {
        File dir = PreviewIdleTasks.directory();
        dir.mkdirs();
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, (suffix.equals(".mp4") ? "VID_" : "IMG_") + name + suffix);
    }

    /** Writes the raw frame as a DNG beside the photos and shows it as the last picture. */
    public void saveDng(byte[] data, CameraManager.CameraSize size, int rotation) {
        File file = newFile(".dng");
        try (OutputStream out = new FileOutputStream(file)) {
            // When the writer reports failure the file is deleted and no thumbnail is made.
            if (!Dng.writeDng(out, data, rotation, size.width, size.height)) {
                file.delete();
                return;
            }
        } catch (IOException e) {
            Log.e("PhotoModule", "Cannot save the raw picture", e);
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 decodes a quarter of the width and height, a sixteenth of the pixels.
        options.inSampleSize = 4;
        final Bitmap bitmap = new Dng(file.getPath()).decodeRegion(null, options);
        // The bitmap is decoded on the save thread; only setting it on the view is posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                thumbnail.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * Merges the burst's frames into one picture: each pixel is a weighted mean of the frames,
     * weighted by how well exposed it is, leaving out what moved against the base frame; then
     * global contrast, saturation and sharpening are applied.
     */
    public Bitmap mergeHdr(PictureCapture.CaptureSettings s, ProgressCallback progress) {
        int w = s.frameWidth;
        int h = s.frameHeight;
        int n = s.frameCount;
        int pixels = w * h;
        // Each frame is NV21: w*h luma bytes followed by w*h/2 interleaved V and U bytes, one pair
        // per 2 by 2 block.
        byte[][] frames = new byte[n][pixels * 3 / 2];
        float[] mean = new float[n];
        for (int i = 0; i < n; i++) {
            nativeGetImage(frames[i], w, h, i);
            long sum = 0;
            for (int p = 0; p < pixels; p++) {
                sum += frames[i][p] & 0xff;
            }
            // The mean luma measures each frame's exposure; the floor of 1 keeps the later
            // divisions by mean[i] finite for a black frame.
            mean[i] = Math.max(1f, sum / (float) pixels);
            // Reading the frames fills 0 to 30 percent: with three frames the bar shows 10, 20 and
            // 30.
            progress.onProgress((i + 1) * 30 / n);
        }
        // An out-of-range base frame index is clamped into 0 to n-1.
        int base = Math.max(0, Math.min(s.baseFrame, n - 1));
        // The exposure weight is a bell around mid-grey 128 that widens with contrast: contrast 80
        // gives sigma 40, so a value of 168 gets weight exp(-0.5), about 0.61.
        float sigma = 20f + s.contrast / 4f;
        // globalContrast 50 keeps luma differences from 128 unchanged; 0 halves them.
        float contrast = 0.5f + s.globalContrast / 100f;
        // saturation 384 keeps chroma unchanged; lower values mute colour.
        float saturation = s.saturation / 384f;
        float[] luma = new float[pixels];
        float[] cb = new float[pixels];
        float[] cr = new float[pixels];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = y * w + x;
                // Offset of the V,U pair shared by this pixel's 2 by 2 block, found from the even
                // x and half the row index.
                int c = pixels + (y / 2) * w + (x & ~1);
                float ref = (frames[base][p] & 0xff) * mean[base];
                float sw = 0, sy = 0, su = 0, sv = 0;
                for (int i = 0; i < n; i++) {
                    float yi = frames[i][p] & 0xff;
                    float d = (yi - 128f) / sigma;
                    // The base frame always gets an extra 0.001 and is never left out, so sw stays
                    // above zero and the divisions below never divide by zero.
                    float weight = (float) Math.exp(-0.5f * d * d) + (i == base ? 1e-3f : 0f);
                    // Anti-ghosting: a pixel that differs from the base frame after exposure
                    // matching is left out.
                    if (i != base && Math.abs(yi * mean[base] / mean[i] - ref / mean[base]) > s.antiGhosting) {
                        // ref / mean[base] is just the base pixel, so a frame drops out when its
                        // scaled value differs from it by more than s.antiGhosting.
                        weight = 0;
                    }
                    sw += weight;
                    // Each frame's luma is scaled to the base frame's exposure before averaging:
                    // with a base mean of 100 and a frame mean of 200, a value of 180 counts as
                    // 90.
                    sy += weight * yi * mean[base] / mean[i];
                    // The first byte of the NV21 pair is V (Cr) and the second U (Cb); both are
                    // centred on 128 and only averaged, not scaled by exposure.
                    sv += weight * ((frames[i][c] & 0xff) - 128f);
                    su += weight * ((frames[i][c + 1] & 0xff) - 128f);
                }
                luma[p] = 128f + (sy / sw - 128f) * contrast;
                cr[p] = sv / sw * saturation;
                cb[p] = su / sw * saturation;
            }
            // Progress every 64 rows covers 30 to 80 percent: row 1536 of 3000 reports 30 + 25 =
            // 55.
            if (y % 64 == 0) {
                progress.onProgress(30 + y * 50 / h);
            }
        }
        // s.size 120 gives radius 3, a 7 by 7 box.
        int radius = 1 + s.size / 50;
        float[] blur = boxBlur(luma, w, h, radius);
        float amount = s.postSharpening / 256f;
        int[] argb = new int[pixels];
        for (int p = 0; p < pixels; p++) {
            // Unsharp masking on luma only: postSharpening 256 adds the full difference from the
            // blurred value.
            float yv = luma[p] + amount * (luma[p] - blur[p]);
            // YCbCr-to-RGB coefficients; each channel is clamped to 0..255 before being packed
            // into an opaque ARGB pixel.
            int r = clampByte(yv + 1.402f * cr[p]);
            int g = clampByte(yv - 0.344f * cb[p] - 0.714f * cr[p]);
            int b = clampByte(yv + 1.772f * cb[p]);
            argb[p] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        progress.onProgress(100);
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    public static int clampByte(float v) {
        // Values below 0 give 0 and above 255 give 255; others are truncated, so 254.9 gives 254.
        return v < 0 ? 0 : v > 255 ? 255 : (int) v;
    }

    /** A box blur of the given radius, through a summed-area table. */
    public static float[] boxBlur(float[] src, int w, int h, int radius) {
        // An extra row and column of zeros let every window sum be read without edge checks;
        // double keeps the large running sums precise.
        double[] sat = new double[(w + 1) * (h + 1)];
        for (int y = 0; y < h; y++) {
            double row = 0;
            for (int x = 0; x < w; x++) {
                row += src[y * w + x];
                // Each entry is the sum of all source values above and left of it, inclusive: the
                // row's running sum plus the entry above.
                sat[(y + 1) * (w + 1) + x + 1] = sat[y * (w + 1) + x + 1] + row;
            }
        }
        float[] out = new float[w * h];
        for (int y = 0; y < h; y++) {
            // Windows are clipped at the borders and divided by their real size: with radius 1 a
            // corner pixel averages 2 by 2 = 4 values, an inner pixel 9.
            int y0 = Math.max(0, y - radius);
            int y1 = Math.min(h, y + radius + 1);
            for (int x = 0; x < w; x++) {
                int x0 = Math.max(0, x - radius);
                int x1 = Math.min(w, x + radius + 1);
                // Four lookups give the window's sum whatever the radius.
                double sum = sat[y1 * (w + 1) + x1] - sat[y0 * (w + 1) + x1]
                        - sat[y1 * (w + 1) + x0] + sat[y0 * (w + 1) + x0];
                out[y * w + x] = (float) (sum / ((y1 - y0) * (x1 - x0)));
            }
        }
        return out;
    }

    /** The turn of a picture taken now: the sensor's mounting plus the device's orientation. */
    public int rotation() {
        // Example: a sensor mounted at 90 with the device at 270 gives 360 % 360 = 0; both terms
        // are multiples of 90, so the result is 0, 90, 180 or 270.
        return (sensorOrientation + orientation) % 360;
    }

    /**
     * Called from the shutter in video mode; the camera stays unlocked from here until
     * stopRecording or the failure path locks it again.
     */
    public void startRecording() {
        File file = newFile(".mp4");
        // The recorder can take the camera only while it is unlocked.
        cameraProxy.unlock();
        try {
            recorder = new MediaRecorderWrapper();
            recorder.setCamera(cameraProxy);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // The profile of camera 0 at its highest quality sets format, frame size and bit rates
            // together.
            recorder.setProfile(CamcorderProfile.get(0, CamcorderProfile.QUALITY_HIGH));
            recorder.setOutputFilePath(file.getPath());
            // Stored as a hint in the file; the frames themselves are not turned.
            recorder.setOrientationHint(rotation());
            // 4000000000 bytes; on reaching it the info listener below stops the recording.
            recorder.setMaxFileSize(4000000000L);
            recorder.setErrorCallback(new VideoRecorder.RecorderErrorListener() {
                @Override
                public void onError(VideoRecorder r, int what, int extra) {
                    CameraErrorReporter.report(what);
                    // Error and limit callbacks post stopRecording so the teardown happens on the
                    // main thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopRecording();
                        }
                    });
                }
            });
            recorder.setInfoCallback(new VideoRecorder.RecorderInfoListener() {
                @Override
                public void onInfo(VideoRecorder r, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED
                            || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopRecording();
                            }
                        });
                    }
                }
            });
            recorder.prepare();
            recorder.start();
            recordingPaused = false;
        } catch (RuntimeException e) {
            Log.e("PhotoModule", "Cannot record", e);
            CameraErrorReporter.report(6);
            recorder.release();
            recorder = null;
            cameraProxy.lock();
        }
    }

    public void stopRecording() {
        // Returns at once when not recording.
        if (recorder == null) {
            return;
        }
        try {
            // A stop with no recorded data throws; the error is only logged, so the recorder is
            // still cleared and the camera relocked below.
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e("PhotoModule", "Recording stopped with no data", e);
        }
        recorder.reset();
        recorder.release();
        recorder = null;
        // Locked after the recorder lets go, so preview and photos can use the camera again.
        cameraProxy.lock();
    }

    public void onModeChanged(int mode) {
        // Leaving video mode stops any running recording, and the focus parameters are sent again
        // in either mode.
        videoMode = mode == 2;
        if (!videoMode) {
            stopRecording();
        }
        setFocusParameters();
    }

    @Override
    public void autoFocus() {
        // Starts the camera's autofocus with the current areas; the result reaches the focus
        // manager on the main thread.
        setFocusParameters();
        cameraProxy.autoFocus(new CameraManager.AutoFocusCallback() {
            @Override
            public void onAutoFocus(final boolean focused, CameraManager.CameraProxy camera) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Guards against a result arriving while the module has no focus manager.
                        if (focusManager != null) {
                            focusManager.onAutoFocus(focused);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void cancelAutoFocus() {
        // Does nothing without an open camera.
        if (cameraProxy != null) {
            cameraProxy.cancelAutoFocus();
        }
    }

    @Override
    public void onFocusReset() {
        // The focus manager resets its state first so the parameters sent next carry the reset
        // values.
        focusManager.resetFocus();
        setFocusParameters();
    }

    @Override
    public void onFocusComplete() {
    }

    @Override
    public void onResumeBeforeSuper() {
    }

    @Override
    public void onResumeAfterSuper() {
        // Opens the camera, then starts the level sensor; a device without an accelerometer gets
        // no horizon updates.
        openCamera();
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(levelListener, accelerometer,
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onPauseBeforeSuper() {
        // The level listener stops before the activity pauses; the camera closes afterwards in
        // onPauseAfterSuper.
        sensorManager.unregisterListener(levelListener);
    }

    @Override
    public void onPauseAfterSuper() {
        closeCamera();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        // shutdown lets saves already queued finish but accepts no new ones; quitSafely lets the
        // back end's looper run messages already due, then stops it.
        saveExecutor.shutdown();
        if (cameraManager instanceof PictureCapture) {
            ((PictureCapture) cameraManager).handler.getLooper().quitSafely();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Only the first event fires the shutter, not the auto-repeats while the key is
                // held; the key is consumed either way.
                if (event.getRepeatCount() == 0) {
                    onShutterButtonClick();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Play/pause acts only while a recording runs and is passed on otherwise.
                if (recorder == null) {
                    return false;
                }
                if (recordingPaused) {
                    recorder.resume();
                } else {
                    recorder.pause();
                }
                recordingPaused = !recordingPaused;
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consuming the same keys on release keeps them from reaching the system, so the volume
        // does not change.
        return keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }

    @Override
    public boolean onBackPressed() {
        // Back closes the settings popup first, then leaves video mode.
        if (controller.closeSettingsPopup()) {
            return true;
        }
        if (videoMode) {
            controller.modeController.switchMode(0);
            return true;
        }
        // false leaves the back press to the activity.
        return false;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // An unknown orientation, such as a device lying flat, keeps the previous value.
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        // Rounds to the nearest quarter turn: 44 gives 0, 46 gives 90 and 350 gives 360 % 360 = 0.
        this.orientation = (orientation + 45) / 90 * 90 % 360;
        // The overlays turn by the quarter turn relative to the screen, which stays landscape.
        int screenTurn = (this.orientation
                + 90 * activity.getWindowManager().getDefaultDisplay().getRotation()) % 360;
        // getRotation counts quarter turns from 0 to 3, so a device at 90 on a display rotated
        // once gives 180.
        horizonIndicator.setOrientation(screenTurn, 0);
        meteringOverlay.setOrientation(screenTurn, 0);
        focusAreaOverlay.setOrientation(screenTurn, 0);
        horizonIndicator.update();
    }

    @Override
    public void onCaptureTextureCopied() {
    }

    @Override
    public void installIntentFilter() {
    }

    @Override
    public void updateCameraAppView() {
    }

    @Override
    public void onPreviewTextureCopied() {
    }

    @Override
    public void setSwipingEnabled(boolean enabled) {
    }

    @Override
    public void onUserInteraction() {
    }

    @Override
    public boolean needsSwitcher() {
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false leaves every touch event unhandled by the module.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
