/*
 * Holds a single mutable static switch that any code may change at run time.
 */
package app.camera.common.api;

public class FeatureFlags {
    /** Focus areas are used where the camera reports any. */
    public static boolean supportsFocusAreas = true;
}
