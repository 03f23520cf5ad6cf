/*
 * Adapts the SecCamera API to the CameraManager interface, running most camera operations on one
 * dedicated handler thread so that SecCamera calls happen in order. CameraProxyImpl methods post a
 * numbered message (or a TakePictureTask) to CameraHandler. Blocking methods close commandDone
 * first and wait until the handler opens it at the end of the command. Results come back through
 * shared fields such as cachedParameters, shutterSoundEnabled and cameraException, which the
 * handler writes before opening commandDone. Asynchronous methods post and return at once, and
 * their cases return before the open. openCamera must succeed before a proxy exists, and a
 * RuntimeException in any command other than release releases the camera.
 */
package app.camera.capture;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import app.camera.core.util.errors.CameraErrorReporter;
import com.solronia.camera.CameraManager;
import com.sec.android.seccamera.SecCamera;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// CameraManager implementation backed by Samsung's SecCamera API.
public class SecCameraManager implements CameraManager {
  /**
   * Proxy returned by openCamera. Each method either blocks on the close/post/block handshake with
   * CameraHandler or posts and returns at once; getCamera and resetParameters run directly on the
   * caller's thread.
   */
  public class CameraProxyImpl implements CameraProxy {
    public CameraProxyImpl() {
      // openCamera builds this proxy only after SecCamera.open returned non-null, so a null camera
      // here means the proxy was constructed out of order.
      if (camera == null)throw new AssertionError();
    }

    @Override
    public void release() {
      // The close must come before the send: if it came after, the handler could open the variable
      // first, the close would reset it, and block would wait with nothing left to open it.
      commandDone.close();
      // Case 1 releases the SecCamera and nulls both camera and cameraProxy, so a new openCamera
      // is needed before any proxy is used again.
      handler.sendEmptyMessage(1);
      commandDone.block();
    }

    @Override
    public void setDisplayOrientation(final int displayOrientation) {
      commandDone.close();
      handler.obtainMessage(13, displayOrientation, 0).sendToTarget();
      commandDone.block();
    }

    @Override
    public boolean enableShutterSound(final boolean enabled) {
      commandDone.close();
      handler.obtainMessage(25, (enabled ? 1 : 0), 0).sendToTarget();
      commandDone.block();
      // Case 25 writes shutterSoundEnabled on the handler thread before opening commandDone, so
      // this read sees the value SecCamera returned for this call.
      return shutterSoundEnabled;
    }

    @Override
    public void setPreviewDisplayAsync(final SurfaceHolder surfaceHolder) {
      // The caller does not wait: case 23 returns before commandDone.open, and an IOException from
      // setPreviewDisplay is rethrown as a RuntimeException on the handler thread.
      handler.obtainMessage(23, surfaceHolder).sendToTarget();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setPreviewTextureAsync(final SurfaceTexture surfaceTexture) {
      // Same asynchronous pattern as setPreviewDisplayAsync; case 5 wraps an IOException from
      // setPreviewTexture in a RuntimeException on the handler thread.
      handler.obtainMessage(5, surfaceTexture).sendToTarget();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setFaceDetectionListener(final FaceDetectionListener faceDetectionCb) {
      commandDone.close();
      handler.obtainMessage(15, faceDetectionCb).sendToTarget();
      commandDone.block();
    }

    @Override
    public void setErrorCallback(final ErrorCallback errorCb) {
      commandDone.close();
      handler.obtainMessage(18, errorCb).sendToTarget();
      commandDone.block();
    }

    @Override
    public void autoFocus(final AutoFocusCallback autoFocus) {
      commandDone.close();
      handler.obtainMessage(10, autoFocus).sendToTarget();
      commandDone.block();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setAutoFocusMoveCallback(final AutoFocusMoveCallback autoFocusMoveCb) {
      commandDone.close();
      handler.obtainMessage(12, autoFocusMoveCb).sendToTarget();
      commandDone.block();
    }

    @Override
    public void takePicture(final ShutterCallback shutterCb, final PictureCallback rawPictureCb,
        final PictureCallback postViewPictureCb, final PictureCallback jpegPictureCb) {
      commandDone.close();
      // A posted Runnable bypasses handleMessage, so TakePictureTask opens commandDone itself once
      // takePicture returns.
      handler.post(new TakePictureTask(shutterCb, rawPictureCb, postViewPictureCb, jpegPictureCb));
      commandDone.block();
    }

    @Override
    public void setPreviewDataCallbackWithBuffer(final PreviewCallback previewCb) {
      commandDone.close();
      handler.obtainMessage(8, previewCb).sendToTarget();
      commandDone.block();
    }

    @Override
    public void addCallbackBuffer(final byte[] callbackBuffer) {
      commandDone.close();
      // The array travels as the message object; case 9 passes that same reference to
      // SecCamera.addCallbackBuffer.
      handler.obtainMessage(9, callbackBuffer).sendToTarget();
      commandDone.block();
    }

    @Override
    public void waitDone() {
      commandDone.close();
      // Case 22 does nothing except reach commandDone.open, so this returns once every message
      // posted earlier to the handler, async ones included, has been handled.
      handler.sendEmptyMessage(22);
      commandDone.block();
    }

    @Override
    public void setPreviewDataCallback(final PreviewCallback previewCb) {
      commandDone.close();
      handler.obtainMessage(24, previewCb).sendToTarget();
      commandDone.block();
    }

    @Override
    public void setZoomChangeListener(final ZoomChangeListener zoomCb) {
      commandDone.close();
      handler.obtainMessage(14, zoomCb).sendToTarget();
      commandDone.block();
    }

    @Override
    public void startFaceDetection() {
      commandDone.close();
      handler.sendEmptyMessage(16);
      commandDone.block();
    }

    @Override
    public void setOneShotPreviewCallback(final PreviewCallback previewCb) {
      commandDone.close();
      handler.obtainMessage(26, previewCb).sendToTarget();
      commandDone.block();
    }

    @Override
    public void cancelAutoFocus() {
      commandDone.close();
      handler.sendEmptyMessage(11);
      commandDone.block();
    }

    @Override
    public void stopFaceDetection() {
      commandDone.close();
      handler.sendEmptyMessage(17);
      commandDone.block();
    }

    @Override
    public Object getCamera() {
      // Returns the SecCamera itself, without going through the handler, so calls made on it are
      // not ordered with queued commands.
      return camera;
    }

    @Override
    public CameraParameters getParameters() {
      commandDone.close();
      // Case 20 stores fresh SecCamera parameters into the one cachedParameters object, so each
      // call returns the same ParametersImpl and setters on it change the shared cache. If
      // SecCamera.getParameters fails, the error is reported and params keeps its previous value,
      // which is null on a first call.
      handler.sendEmptyMessage(20);
      commandDone.block();
      return cachedParameters;
    }

    @Override
    public void reconnect() {
      commandDone.close();
      handler.sendEmptyMessage(2);
      commandDone.block();
      // Case 2 clears cameraException before calling reconnect and sets it only on an IOException,
      // so this value belongs to this reconnect only.
      IOException ex = cameraException;
      if (ex != null) {
        // Rethrown as is, without wrapping.
        throw this.<RuntimeException>rethrow(ex);
      }
    }

    /**
     * T is inferred as RuntimeException at the call site, so the compiler accepts throwing the
     * checked IOException undeclared; the erased cast does no check, and the original exception
     * object is thrown. The throw at the call site only satisfies flow analysis, since this method
     * never returns normally.
     */
    @SuppressWarnings("unchecked")
    private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
    }

    @Override
    public void unlock() {
      commandDone.close();
      handler.sendEmptyMessage(3);
      commandDone.block();
    }

    @Override
    public void lock() {
      commandDone.close();
      handler.sendEmptyMessage(4);
      commandDone.block();
    }

    @Override
    public void stopPreview() {
      commandDone.close();
      handler.sendEmptyMessage(7);
      commandDone.block();
    }

    @Override
    public void startPreview() {
      commandDone.close();
      handler.sendEmptyMessage(28);
      commandDone.block();
    }

    @Override
    public void resetParameters() {
      // flattenedParams is captured once in openCamera. This restores it into the cached
      // parameters on the caller's thread and changes nothing on the camera until setParameters or
      // setParametersAsync sends them; with no snapshot it does nothing.
      if (flattenedParams != null) {
        cachedParameters.params.unflatten(flattenedParams);
      }
    }

    @Override
    public void startPreviewAsync() {
      // Case 6 returns without opening commandDone, and a failed start is reported through
      // CameraErrorReporter rather than thrown.
      handler.sendEmptyMessage(6);
    }

    @Override
    public void setParametersAsync(final CameraParameters parameters) {
      // Removes any queued, not yet handled async update, so a burst of calls applies only the
      // last one. Example: three calls before the handler runs leave one message 21 and one
      // setParameters. A message already being handled is unaffected.
      handler.removeMessages(21);
      handler.obtainMessage(21, parameters).sendToTarget();
    }

    @Override
    public void setParameters(final CameraParameters parameters) {
      commandDone.close();
      // The handler casts the argument to ParametersImpl, so it must be an object from this
      // manager, such as the one getParameters returns.
      handler.obtainMessage(19, parameters).sendToTarget();
      commandDone.block();
    }

    // Runs on the handler thread and releases the waiting caller once the picture is requested.
    private class TakePictureTask implements Runnable {

      private final ShutterCallback shutterCb;
      private final PictureCallback rawCb;
      private final PictureCallback postviewCb;
      private final PictureCallback jpegCb;

      public TakePictureTask(ShutterCallback shutterCb, PictureCallback rawCallback,
              PictureCallback postviewCallback, PictureCallback jpegCallback) {
        this.shutterCb = shutterCb;
        this.rawCb = rawCallback;
        this.postviewCb = postviewCallback;
        this.jpegCb = jpegCallback;
      }

      @Override
      public void run() {
        // A null shutterCb passes null, so SecCamera gets no shutter callback rather than an empty
        // wrapper.
        SecCamera.ShutterCallback secShutterCb = null;
        if (shutterCb != null) {
          secShutterCb = new SecCamera.ShutterCallback() {
            @Override
            public void onShutter() {
              shutterCb.onShutter(CameraProxyImpl.this);
            }
          };
        }
        // Each callback is wrapped so clients receive this proxy instead of the SecCamera; wrap
        // maps a null callback to null.
        camera.takePicture(secShutterCb, wrap(rawCb), wrap(postviewCb), wrap(jpegCb));
        // Opened once takePicture returns, not once the picture callbacks run, so the takePicture
        // caller resumes before image data arrives.
        commandDone.open();
      }

      private SecCamera.PictureCallback wrap(final PictureCallback pictureCb) {
        if (pictureCb == null) {
          return null;
        }
        return new SecCamera.PictureCallback() {
          @Override
          public void onPictureTaken(byte[] data, SecCamera secCamera) {
            pictureCb.onPictureTaken(data, CameraProxyImpl.this);
          }
        };
      }
    }
  }

  /**
   * Wraps the SecCamera.Parameters stored by case 20. Getters and setters act on params directly
   * on the caller's thread with no handler message, so changes reach the camera only when this
   * object is passed to setParameters or setParametersAsync. params stays null until a
   * getParameters call succeeds.
   */
  public class ParametersImpl implements CameraParameters {
    public SecCamera.Parameters params;

    @Override
    public int getMaxExposureCompensation() {
      return params.getMaxExposureCompensation();
    }

    @Override
    public String getColorEffect() {
      return params.getColorEffect();
    }

    @Override
    public String getFocusMode() {
      return params.getFocusMode();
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
    public String getSceneMode() {
      return params.getSceneMode();
    }

    @Override
    public String getFlashMode() {
      return params.getFlashMode();
    }

    @Override
    public List<String> getSupportedWhiteBalance() {
      return params.getSupportedWhiteBalance();
    }

    @Override
    public String getWhiteBalance() {
      return params.getWhiteBalance();
    }

    @Override
    public int getZoom() {
      return params.getZoom();
    }

    @Override
    public int getMinExposureCompensation() {
      return params.getMinExposureCompensation();
    }

    @Override
    public int getMaxZoom() {
      return params.getMaxZoom();
    }

    @Override
    public float getExposureCompensationStep() {
      return params.getExposureCompensationStep();
    }

    @Override
    public int getMaxNumDetectedFaces() {
      return params.getMaxNumDetectedFaces();
    }

    @Override
    public List<String> getSupportedAntibanding() {
      return params.getSupportedAntibanding();
    }

    @Override
    public CameraSize getPreviewSize() {
      // Each call builds a new SizeImpl from the current SecCamera size.
      return new SizeImpl(params.getPreviewSize());
    }

    @Override
    public CameraSize getPictureSize() {
      return new SizeImpl(params.getPictureSize());
    }

    @Override
    public List<CameraSize> getSupportedVideoSizes() {
      List<SecCamera.Size> supportedVideoSizes = params.getSupportedVideoSizes();
      // A null list from SecCamera is passed on as null rather than as an empty list.
      if (supportedVideoSizes == null) return null;
      List<CameraSize> sizes = new ArrayList<CameraSize>(supportedVideoSizes.size());
      for (int i = 0; i < supportedVideoSizes.size(); i++) {
        sizes.add(new SizeImpl(supportedVideoSizes.get(i)));
      }
      return sizes;
    }

    @Override
    public CameraSize getPreferredPreviewSizeForVideo() {
      return new SizeImpl(params.getPreferredPreviewSizeForVideo());
    }

    @Override
    public List<CameraSize> getSupportedPictureSizes() {
      List<SecCamera.Size> supportedPictureSizes = params.getSupportedPictureSizes();
      // Each SecCamera.Size becomes a SizeImpl, in the same order; the list is sized to the source
      // count.
      List<CameraSize> sizes = new ArrayList<CameraSize>(supportedPictureSizes.size());
      for (int i = 0; i < supportedPictureSizes.size(); i++) {
        sizes.add(new SizeImpl(supportedPictureSizes.get(i)));
      }
      return sizes;
    }

    @Override
    public List<CameraSize> getSupportedPreviewSizes() {
      List<SecCamera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
      List<CameraSize> sizes = new ArrayList<CameraSize>(supportedPreviewSizes.size());
      for (int i = 0; i < supportedPreviewSizes.size(); i++) {
        sizes.add(new SizeImpl(supportedPreviewSizes.get(i)));
      }
      return sizes;
    }

    @Override
    public boolean isZoomSupported() {
      return params.isZoomSupported();
    }

    @Override
    public List<Integer> getSupportedPreviewFrameRates() {
      return params.getSupportedPreviewFrameRates();
    }

    @Override
    public List<int[]> getSupportedPreviewFpsRange() {
      return params.getSupportedPreviewFpsRange();
    }

    @Override
    public List<String> getSupportedFocusModes() {
      return params.getSupportedFocusModes();
    }

    @Override
    public List<String> getSupportedFlashModes() {
      return params.getSupportedFlashModes();
    }

    @Override
    public List<String> getSupportedSceneModes() {
      return params.getSupportedSceneModes();
    }

    @Override
    public List<Integer> getZoomRatios() {
      return params.getZoomRatios();
    }

    @Override
    public boolean isHdrSupported() {
      // HDR, like burst below, is reported as unsupported whatever the SecCamera parameters hold.
      return false;
    }

    @Override
    public int getPictureFormat() {
      // Fixed at JPEG; params is not consulted for the picture format.
      return ImageFormat.JPEG;
    }

    @Override
    public int getPreviewFormat() {
      return params.getPreviewFormat();
    }

    @Override
    public List<String> getSupportedColorEffects() {
      return params.getSupportedColorEffects();
    }

    @Override
    public String flatten() {
      return params.flatten();
    }

    @Override
    public void setRotation(final int rotation) {
      params.setRotation(rotation);
    }

    @Override
    public void setPreviewFrameRate(final Integer previewFrameRate) {
      params.setPreviewFrameRate(previewFrameRate);
    }

    @Override
    public void setPreviewFpsRange(final int minFps, final int maxFps) {
      params.setPreviewFpsRange(minFps, maxFps);
    }

    @Override
    public void setPreviewSize(final int previewWidth, final int previewHeight) {
      params.setPreviewSize(previewWidth, previewHeight);
    }

    @Override
    public void setPictureSize(final int pictureWidth, final int pictureHeight) {
      params.setPictureSize(pictureWidth, pictureHeight);
    }

    @Override
    public void setExposureCompensation(final int exposure) {
      params.setExposureCompensation(exposure);
    }

    @Override
    public void setJpegQuality(final int jpegQuality) {
      params.setJpegQuality(jpegQuality);
    }

    @Override
    public void setZoom(final int zoom) {
      params.setZoom(zoom);
    }

    @Override
    public void set(final String key, final int value) {
      params.set(key, value);
    }

    @Override
    public void set(final String key, final String value) {
      params.set(key, value);
    }

    @Override
    public void setFlashMode(final String flashMode) {
      params.setFlashMode(flashMode);
    }

    @Override
    public void setAntibanding(final String antibanding) {
      params.setAntibanding(antibanding);
    }

    @Override
    public String get(final String key) {
      return params.get(key);
    }

    @Override
    public void setColorEffect(final String colorEffect) {
      params.setColorEffect(colorEffect);
    }

    @Override
    public void setWhiteBalance(final String whiteBalance) {
      params.setWhiteBalance(whiteBalance);
    }

    @Override
    public void setGpsProcessingMethod(final String processingMethod) {
      params.setGpsProcessingMethod(processingMethod);
    }

    @Override
    public void setFocusMode(final String focusMode) {
      params.setFocusMode(focusMode);
    }

    @Override
    public void setSceneMode(final String sceneMode) {
      params.setSceneMode(sceneMode);
    }

    @Override
    public void setFocusAreas(final List<Camera.Area> focusAreas) {
      // A null list is passed on as null; otherwise each Camera.Area becomes a SecCamera.Area with
      // the same rect and weight, in order, and an empty list gives an empty list.
      List<SecCamera.Area> areas = null;
      if (focusAreas != null) {
        areas = new ArrayList<SecCamera.Area>();
        for (int i = 0; i < focusAreas.size(); i++) {
          areas.add(new SecCamera.Area(focusAreas.get(i).rect, focusAreas.get(i).weight));
        }
      }
      params.setFocusAreas(areas);
    }

    @Override
    public void setMeteringAreas(final List<Camera.Area> meteringAreas) {
      // Same conversion as setFocusAreas: null stays null, and each area keeps its rect and
      // weight.
      List<SecCamera.Area> areas = null;
      if (meteringAreas != null) {
        areas = new ArrayList<SecCamera.Area>();
        for (int i = 0; i < meteringAreas.size(); i++) {
          areas.add(new SecCamera.Area(meteringAreas.get(i).rect, meteringAreas.get(i).weight));
        }
      }
      params.setMeteringAreas(areas);
    }

    @Override
    public void setAutoWhiteBalanceLock(final boolean autoWhiteBalanceLock) {
      params.setAutoWhiteBalanceLock(autoWhiteBalanceLock);
    }

    @Override
    public void setAutoExposureLock(final boolean autoExposureLock) {
      params.setAutoExposureLock(autoExposureLock);
    }

    @Override
    public int getMaxNumFocusAreas() {
      return params.getMaxNumFocusAreas();
    }

    @Override
    public int getMaxNumMeteringAreas() {
      return params.getMaxNumMeteringAreas();
    }

    @Override
    public void setGpsLatitude(final double latitude) {
      params.setGpsLatitude(latitude);
    }

    @Override
    public void setGpsLongitude(final double longitude) {
      params.setGpsLongitude(longitude);
    }

    @Override
    public void setGpsAltitude(final double altitude) {
      params.setGpsAltitude(altitude);
    }

    @Override
    public void setGpsTimestamp(final long gpsTimestamp) {
      params.setGpsTimestamp(gpsTimestamp);
    }

    @Override
    public void removeGpsData() {
      params.removeGpsData();
    }

    // Not supported by this implementation.
    @Override
    public void setHdrMode(final boolean hdr, final int frameCount) {
    }

    // Only logged; not supported by this implementation.
    @Override
    public void setHdr(final boolean hdr, final float contrast, final float globalContrast, final int saturation, final int baseFrame, final int antiGhosting, final int size, final int postSharpening, final int frameCount, final int jpegQuality) {
        Log.i("CameraManager", "setHdr:" + hdr);
    }

    @Override
    public boolean isBurstSupported() {
      return false;
    }
  }

  /**
   * Copies the width and height of a SecCamera.Size into the CameraSize fields when constructed.
   */
  public class SizeImpl extends CameraSize {
    public SizeImpl(final SecCamera.Size size) {
      this.height = size.height;
      this.width = size.width;
    }
  }

  /**
   * Created eagerly by the static initializer, so loading the class starts the handler thread.
   */
  public static SecCameraManager instance;
  /**
   * Handshake for blocking calls: a proxy method closes it before posting, and CameraHandler or
   * TakePictureTask opens it when the command finishes.
   */
  public ConditionVariable commandDone;
  /**
   * Set by openCamera on the caller's thread, and nulled on the handler thread by release or by a
   * failed command.
   */
  public SecCamera camera;
  public CameraProxy cameraProxy;
  /**
   * Set true only after startPreview returns, in case 6 or case 28; any start attempt or stop sets
   * it false first.
   */
  public boolean previewRunning;
  /**
   * Time of the last successful start or of a stop, used only by the 50 ms check that logs quick
   * preview switches.
   */
  public long lastPreviewStartTime;
  public Handler handler;
  /**
   * Result slot for reconnect, written by case 2 and read by the proxy after block returns.
   */
  public IOException cameraException;
  /**
   * Flattened parameters taken right after open, the baseline that resetParameters restores.
   */
  public String flattenedParams;
  /**
   * Single ParametersImpl, created lazily by case 20 and reused, with its params replaced on each
   * successful refresh.
   */
  public ParametersImpl cachedParameters;
  /**
   * Registered by case 12; read by the autofocus callbacks of cases 10 and 12 when they fire.
   */
  public AutoFocusMoveCallback autoFocusMoveCallback;
  public boolean shutterSoundEnabled;
  /**
   * Last adjusted autofocus state written by either autofocus callback.
   */
  public int focusResult;

  static {
    SecCameraManager.instance = new SecCameraManager();
  }

  public SecCameraManager() {
    this.commandDone = new ConditionVariable();
    this.previewRunning = false;
    this.lastPreviewStartTime = 0L;
    // One thread per manager; its looper handles messages one at a time in order, which keeps
    // SecCamera calls from overlapping.
    final HandlerThread handlerThread = new HandlerThread("Camera Handler Thread");
    handlerThread.start();
    this.handler = new CameraHandler(handlerThread.getLooper());
  }

  @Override
  public CameraProxy openCamera(final int cameraId) {
    // open runs on the caller's thread, not the handler thread. On null this returns null and
    // leaves cameraProxy as it was.
    this.camera = SecCamera.open(cameraId);
    if (this.camera != null) {
      this.cameraProxy = new CameraProxyImpl();
      // Fills cachedParameters through case 20 and keeps the flattened form as the baseline for
      // resetParameters.
      this.flattenedParams = this.cameraProxy.getParameters().flatten();
      return this.cameraProxy;
    }
    return null;
  }

  /**
   * Handler on the camera thread; handleMessage performs the SecCamera call for each message code
   * and ends with commandDone.open for commands that break out of the switch.
   */
  public class CameraHandler extends Handler {

    public CameraHandler(final Looper looper) {
      super(looper);
    }

    // Commands that return early do not signal commandDone; their callers do not wait.
    @Override
    public void handleMessage(final Message message) {
      try {
        switch (message.what) {
          default:
            // Unknown codes throw; the outer catch then releases the camera and rethrows.
            throw new RuntimeException("Invalid CameraProxy message=" + message.what);
          case 1:
            camera.release();
            camera = null;
            cameraProxy = null;
            break;
          case 2:
            // Cleared first so that a failure from an earlier reconnect is not reported again.
            cameraException = null;
            try {
              camera.reconnect();
              break;
            } catch (IOException ex) {
              // Stored rather than thrown, so commandDone still opens and the proxy rethrows it on
              // the caller's thread.
              cameraException = ex;
              break;
            }
          case 3:
            camera.unlock();
            break;
          case 4:
            camera.lock();
            break;
          case 5:
            try {
              camera.setPreviewTexture((SurfaceTexture) message.obj);
              return;
            } catch (IOException ex) {
              throw new RuntimeException(ex);
            }
          case 6:
            // Only logs; nothing is delayed. Example: a stop at t=1000 ms and a start at t=1030
            // gives 30 < 50, so the message is logged and the start proceeds.
            if (System.currentTimeMillis() - lastPreviewStartTime < 50L) {
              Log.i("CameraManager", "Switching preview too fast..wait");
            }
            // previewRunning stays false if startPreview throws; the failure is reported instead
            // of rethrown, so the outer catch does not release the camera.
            previewRunning = false;
            try {
              camera.startPreview();
              previewRunning = true;
              lastPreviewStartTime = System.currentTimeMillis();
            } catch (RuntimeException ex) {
              CameraErrorReporter.report(3);
            }
            return;
          case 7:
            if (System.currentTimeMillis() - lastPreviewStartTime < 50L) {
              Log.i("CameraManager", "Switching preview too fast..wait");
            }
            previewRunning = false;
            camera.stopPreview();
            // A stop also updates the timestamp, so the 50 ms check also covers a start that
            // follows a stop.
            lastPreviewStartTime = System.currentTimeMillis();
            break;
          case 8:
            final PreviewCallback bufferedPreviewCb = (PreviewCallback) message.obj;
            if (bufferedPreviewCb != null) {
              final SecCamera.PreviewCallback previewCallback = new SecCamera.PreviewCallback() {
                public void onPreviewFrame(final byte[] data, final SecCamera secCamera) {
                  // cameraProxy is read when each frame arrives, not when the callback is
                  // registered.
                  bufferedPreviewCb.onPreviewFrame(data, cameraProxy);
                }
              };
              camera.setPreviewCallbackWithBuffer(previewCallback);
              break;
            }
            camera.setPreviewCallbackWithBuffer(null);
            break;
          case 9:
            camera.addCallbackBuffer((byte[]) message.obj);
            break;
          case 10:
            try {
              final AutoFocusCallback autoFocus = (AutoFocusCallback) message.obj;
              if (autoFocus != null) {
                camera.autoFocus(new SecCamera.AutoFocusCallback() {
                  @Override
                  public void onAutoFocus(final int state, final SecCamera secCamera) {
                    // On "m0" products the reported states above 1 are shifted by one.
                    int val = (Build.PRODUCT.startsWith("m0") && state > 1) ? state - 1 : state;
                    Log.i("CameraManager", "onAutoFocus:" + val);
                    focusResult = val;
                    // val 0 or 1 goes to autoFocus with success when val is 1. val of 2 or more
                    // goes to the move callback as moving when val is 2, unless
                    // reportFocusToCaller is set and a move callback exists; then autoFocus gets
                    // false. Example: raw state 3 on an "m0" product becomes 2 and is reported as
                    // moving.
                    if (val >= 2 && (!FocusSettings.reportFocusToCaller || autoFocusMoveCallback == null)) {
                      if (autoFocusMoveCallback != null) {
                        autoFocusMoveCallback.onAutoFocusMoving(val == 2, cameraProxy);
                      }
                    } else {
                      autoFocus.onAutoFocus(val == 1, cameraProxy);
                    }
                  }
                });
                break;
              }
              camera.autoFocus(null);
              break;
            } catch (RuntimeException ex) {
              // An autoFocus failure is only logged; break still opens commandDone and the camera
              // is not released.
              Log.i("CameraManager", "autoFocus Failed");
              break;
            }
          case 11:
            camera.cancelAutoFocus();
            break;
          case 12:
            // Stored before registering, and each wrapper reads the field at callback time, so
            // clearing it silences callbacks already registered.
            autoFocusMoveCallback = (AutoFocusMoveCallback) message.obj;
            if (autoFocusMoveCallback != null) {
              camera.setAutoFocusMoveCallback(new SecCamera.AutoFocusMoveCallback() {
                public void onAutoFocusMoving(final boolean moving, final SecCamera secCamera) {
                  if (autoFocusMoveCallback != null) {
                    autoFocusMoveCallback.onAutoFocusMoving(moving, cameraProxy);
                  }
                }
              });
              // Focus results are reported to the move callback as well; failures here are ignored.
              try {
                camera.setAutoFocusCb(new SecCamera.AutoFocusCallback() {
                  @Override
                  public void onAutoFocus(final int state, final SecCamera secCamera) {
                    int val = (Build.PRODUCT.startsWith("m0") && state > 1) ? state - 1 : state;
                    Log.i("CameraManager", "onAutoFocus:" + val);
                    focusResult = val;
                    final CameraManager.AutoFocusMoveCallback moveCb = autoFocusMoveCallback;
                    if (moveCb != null) {
                      // 2 is reported as moving; others, such as 3 (stopped), as not moving.
                      moveCb.onAutoFocusMoving(val == 2, cameraProxy);
                    }
                  }
                });
              } catch (Exception ex) {
              }
              break;
            }
            // A null callback clears both the move callback and the focus callback on SecCamera.
            camera.setAutoFocusMoveCallback(null);
            camera.setAutoFocusCb(null);
            break;
          case 13:
            // arg1 carries the orientation set by setDisplayOrientation.
            camera.setDisplayOrientation(message.arg1);
            break;
          case 14:
            final ZoomChangeListener zoomListener = (ZoomChangeListener) message.obj;
            if (zoomListener != null) {
              camera.setZoomChangeListener(new SecCamera.OnZoomChangeListener() {
                @Override
                public void onZoomChange(final int zoomValue, final boolean stopped, final SecCamera secCamera) {
                  zoomListener.onZoomChange(zoomValue, stopped, cameraProxy);
                }
              });
              break;
            }
            camera.setZoomChangeListener(null);
            break;
          case 15:
            final FaceDetectionListener faceListener = (FaceDetectionListener) message.obj;
            if (faceListener != null) {
              camera.setFaceDetectionListener(new FaceDetectionBridge(this, faceListener));
              break;
            }
            camera.setFaceDetectionListener(null);
            break;
          case 16:
            camera.startFaceDetection();
            break;
          case 17:
            camera.stopFaceDetection();
            break;
          case 18:
            final ErrorCallback errorCb = (ErrorCallback) message.obj;
            // A null callback clears the error callback.
            if (errorCb != null) {
              camera.setErrorCallback(new SecCamera.ErrorCallback() {
                @Override
                public void onError(final int error, final SecCamera secCamera) {
                  errorCb.onError(error, cameraProxy);
                }
              });
              break;
            }
            camera.setErrorCallback(null);
            break;
          case 19:
            try {
              // A failure is reported and not rethrown, so the camera stays open and commandDone
              // still opens.
              camera.setParameters(((ParametersImpl) message.obj).params);
            } catch (RuntimeException ex) {
              CameraErrorReporter.report(2);
            }
            break;
          case 20:
            if (cachedParameters == null) {
              // Created on the first refresh only; later refreshes replace params inside the same
              // object.
              cachedParameters = new ParametersImpl();
            }
            try {
              cachedParameters.params = camera.getParameters();
              break;
            } catch (RuntimeException ex) {
              // On failure params keeps its previous value, or stays null if no refresh has
              // succeeded.
              CameraErrorReporter.report(4);
              break;
            }
          case 21:
            try {
              // Same call as case 19, but returns before commandDone.open because
              // setParametersAsync does not wait.
              camera.setParameters(((ParametersImpl) message.obj).params);
            } catch (RuntimeException ex) {
              CameraErrorReporter.report(2);
            }
            return;
          case 22:
            // Does nothing, so that waitDone can use the open below as a barrier.
            break;
          case 23:
            try {
              camera.setPreviewDisplay((SurfaceHolder) message.obj);
              return;
            } catch (IOException ex) {
              throw new RuntimeException(ex);
            }
          case 24:
            final PreviewCallback repeatingPreviewCb = (PreviewCallback) message.obj;
            if (repeatingPreviewCb != null) {
              final SecCamera.PreviewCallback previewCallback2 = new SecCamera.PreviewCallback() {
                public void onPreviewFrame(final byte[] data, final SecCamera secCamera) {
                  repeatingPreviewCb.onPreviewFrame(data, cameraProxy);
                }
              };
              camera.setPreviewCallback(previewCallback2);
              break;
            }
            camera.setPreviewCallback(null);
            break;
          case 25:
            // arg1 is 1 for enabled and 0 for disabled; the value SecCamera returns is stored for
            // the proxy to read.
            shutterSoundEnabled = camera.enableShutterSound(message.arg1 == 1);
            break;
          case 26:
            final PreviewCallback oneShotPreviewCb = (PreviewCallback) message.obj;
            if (oneShotPreviewCb != null) {
              final SecCamera.PreviewCallback oneShotPreviewCallback = new SecCamera.PreviewCallback() {
                public void onPreviewFrame(final byte[] data, final SecCamera secCamera) {
                  oneShotPreviewCb.onPreviewFrame(data, cameraProxy);
                }
              };
              // Registered through setOneShotPreviewCallback rather than the repeating
              // setPreviewCallback.
              camera.setOneShotPreviewCallback(oneShotPreviewCallback);
              break;
            }
            camera.setOneShotPreviewCallback(null);
            break;
          case 28:
            // Like case 6 without the timing log, but it breaks instead of returning, so
            // commandDone opens and startPreview blocks until the start is done.
            previewRunning = false;
            try {
              camera.startPreview();
              previewRunning = true;
              lastPreviewStartTime = System.currentTimeMillis();
              break;
            } catch (RuntimeException ex) {
              CameraErrorReporter.report(3);
              break;
            }
        }
      } catch (RuntimeException e) {
        // A failed command releases the camera, unless the release itself failed.
        if (message.what != 1 && camera != null) {
          try {
            // Release is attempted even after a failed command; a failure here is only logged so
            // the original exception still propagates.
            camera.release();
          } catch (Exception ex) {
            Log.e("CameraManager", "Fail to release the camera.");
          }
          camera = null;
          cameraProxy = null;
        }
        // Rethrown on the handler thread after cleanup, not to the proxy caller.
        throw e;
      }
      // Reached only by commands that break out of the switch; cases that return and any thrown
      // exception skip it.
      commandDone.open();
    }
  }
}
