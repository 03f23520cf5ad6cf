/*
 * One static flag shared by the whole process, off until some code sets it.
 */
package app.camera.capture;

/**
 * Focus behaviour of the Samsung back end: when set, focus states above 1 reach the autofocus
 * callback as a failure instead of the move callback.
 */
public class FocusSettings {
    public static boolean reportFocusToCaller = false;
}
