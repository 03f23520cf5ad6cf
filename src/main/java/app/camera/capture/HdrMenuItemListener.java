package app.camera.capture;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.solronia.camera.HDRActivity;
import com.solronia.snap.R;

/**
 * Selecting an HDR parameter shows it and sets the seek bar to its value as a percent of that
 * parameter's range.
 */
public class HdrMenuItemListener implements PopupMenu.OnMenuItemClickListener {

    public final HDRActivity activity;

    public HdrMenuItemListener(HDRActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        HDRActivity host = this.activity;
        host.selectedItemId = menuItem.getItemId();
        host.selectedLabel.setText(menuItem.getTitle());
        // 8 is View.GONE.
        host.hintView.setVisibility(8);
        host.seekBar.setEnabled(true);
        HDRActivity contrastHost = this.activity;
        if (contrastHost.selectedItemId == R.id.hdr_contrast) {
            contrastHost.seekBar.setProgress(((contrastHost.contrast - 368) * 100) / (768 - 368));
        }
        HDRActivity globalContrastHost = this.activity;
        if (globalContrastHost.selectedItemId == R.id.hdr_globalcontrast) {
            globalContrastHost.seekBar.setProgress(((globalContrastHost.globalContrast + 0) * 100) / (100 - 0));
        }
        HDRActivity saturationHost = this.activity;
        if (saturationHost.selectedItemId == R.id.hdr_saturation) {
            saturationHost.seekBar.setProgress(((saturationHost.saturation + 0) * 100) / (768 - 0));
        }
        HDRActivity baseFrameHost = this.activity;
        if (baseFrameHost.selectedItemId == R.id.hdr_baseframe) {
            // For example, baseFrame 1 with maxBaseFrame 3 gives 50.
            baseFrameHost.seekBar.setProgress(((baseFrameHost.baseFrame + 1) * 100) / (baseFrameHost.maxBaseFrame + 1));
        }
        HDRActivity antiGhostingHost = this.activity;
        if (antiGhostingHost.selectedItemId == R.id.hdr_antighosting) {
            // The range is reversed: antiGhosting 150 gives 0 and 1 gives 100.
            antiGhostingHost.seekBar.setProgress(((antiGhostingHost.antiGhosting - 150) * 100) / (1 - 150));
        }
        HDRActivity sizeHost = this.activity;
        if (sizeHost.selectedItemId == R.id.hdr_size) {
            // Integer division truncates. For example, size 101 gives (99*100)/198 = 50.
            sizeHost.seekBar.setProgress(((sizeHost.size - 2) * 100) / (200 - 2));
        }
        HDRActivity sharpeningHost = this.activity;
        if (sharpeningHost.selectedItemId != R.id.hdr_postsharpening) {
            return true;
        }
        sharpeningHost.seekBar.setProgress(((sharpeningHost.postSharpening + 0) * 100) / (256 - 0));
        return true;
    }
}
