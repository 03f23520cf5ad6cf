/*
 * Shows a long toast with a numbered camera error message on the main thread, using whatever
 * context was last stored in the static field. report may therefore be called from any thread.
 */
package app.camera.core.util.errors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.solronia.snap.R;

/**
 * Tells the user of a camera error on the screen of the context that is set.
 */
public class CameraErrorReporter {
    public static Context context;

    public static void report(final int code) {
        // The context is copied first, so a later change to the field does not affect the toast
        // already posted. When no context is set, the error is dropped.
        final Context target = context;
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(target, target.getString(R.string.camera_error, code),
                        Toast.LENGTH_LONG).show();
            }
        });
    }
}
