package app.camera.capture;

import android.view.View;
import android.widget.ProgressBar;

import com.solronia.camera.PhotoModule;

public class ProgressUpdater implements Runnable {
    public final int progress;
    public final PhotoModule.ProgressCallback owner;

    @Override
    public void run() {
        ProgressBar progressBar;
        int visibility;
        // A negative value hides the bar without changing its progress. Zero or more sets the
        // progress and shows the bar.
        if (progress >= 0) {
            owner.module.progressBar.setProgress(progress);
            progressBar = owner.module.progressBar;
            visibility = View.VISIBLE;
        } else {
            progressBar = owner.module.progressBar;
            visibility = View.GONE;
        }
        progressBar.setVisibility(visibility);
    }

    public ProgressUpdater(PhotoModule.ProgressCallback owner, int progress) {
        this.owner = owner;
        this.progress = progress;
    }
}
