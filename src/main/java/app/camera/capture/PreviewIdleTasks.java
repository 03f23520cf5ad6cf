/*
 * Names the Camera folder under the public DCIM directory, and run creates it along with any
 * missing parents.
 */
package app.camera.capture;

import android.os.Environment;

import java.io.File;

/**
 * Work left until the preview runs and the main thread is idle: making the photo folder.
 */
public class PreviewIdleTasks {

    public static File directory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Camera");
    }

    public static void run() {
        // The result of mkdirs is ignored, so a folder that already exists and a failure both pass
        // silently.
        directory().mkdirs();
    }
}
