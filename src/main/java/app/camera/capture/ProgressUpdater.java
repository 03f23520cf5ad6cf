/*
 * Runnable that updates the module's progress bar: a non-negative value such as 40 sets the
 * progress and shows the bar, and any negative value hides it.
 */
package app.camera.capture;

import android.view.View;
import android.widget.ProgressBar;

import com.solronia.camera.PhotoModule;

public class ProgressUpdater implements Runnable {
    public final int progress;
    public final PhotoModule.ProgressCallback owner;

    @Override
    public void run() {
        ProgressBar progressBar = owner.module.progressBar;
        if (progress >= 0) {
            progressBar.setProgress(progress);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    public ProgressUpdater(PhotoModule.ProgressCallback owner, int progress) {
        this.owner = owner;
        this.progress = progress;
    }
}
