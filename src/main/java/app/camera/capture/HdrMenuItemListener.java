/*
 * Handles a pick in the HDR settings popup menu. It records the item, shows its title, hides the
 * hint, enables the seek bar and moves the bar to the chosen setting's current value as a
 * percentage.
 */
package app.camera.capture;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.solronia.camera.HDRActivity;
import com.solronia.snap.R;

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
        host.hintView.setVisibility(View.GONE);
        host.seekBar.setEnabled(true);
        // Contrast 368..768 maps to 0..100 with integer division: 568 gives 200*100/400 = 50.
        if (host.selectedItemId == R.id.hdr_contrast) {
            host.seekBar.setProgress(((host.contrast - 368) * 100) / (768 - 368));
        }
        if (host.selectedItemId == R.id.hdr_globalcontrast) {
            host.seekBar.setProgress(host.globalContrast);
        }
        if (host.selectedItemId == R.id.hdr_saturation) {
            host.seekBar.setProgress((host.saturation * 100) / 768);
        }
        // Base frame counts from 0: baseFrame 1 with maxBaseFrame 3 gives 2*100/4 = 50.
        if (host.selectedItemId == R.id.hdr_baseframe) {
            host.seekBar.setProgress(((host.baseFrame + 1) * 100) / (host.maxBaseFrame + 1));
        }
        // Anti-ghosting runs inverted: 150 gives 0 and 1 gives 100, since the divisor is 1 - 150 =
        // -149.
        if (host.selectedItemId == R.id.hdr_antighosting) {
            host.seekBar.setProgress(((host.antiGhosting - 150) * 100) / (1 - 150));
        }
        if (host.selectedItemId == R.id.hdr_size) {
            host.seekBar.setProgress(((host.size - 2) * 100) / (200 - 2));
        }
        if (host.selectedItemId == R.id.hdr_postsharpening) {
            host.seekBar.setProgress((host.postSharpening * 100) / 256);
        }
        return true;
    }
}
