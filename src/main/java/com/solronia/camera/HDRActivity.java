/*
 * Loads the seven HDR values from the shared settings file into fields, then waits for a parameter
 * to be picked from the popup menu, with the chosen menu item id held in selectedItemId. After a
 * pick, each user move of the seek bar maps the percent back to that parameter's own range and
 * writes it at once. readHdrValues is static, so other code reads the same keys with the same
 * defaults.
 */
package com.solronia.camera;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import app.camera.capture.HdrMenuItemListener;
import app.camera.capture.PopupClickListener;
import app.camera.capture.SettingsStore;
import com.solronia.snap.R;

/**
 * HDR settings: a popup menu picks one of seven parameters, the seek bar sets and saves it.
 */
public class HDRActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

    // Saved as ints, in the order readHdrValues returns them.
    public static final String[] KEYS = {"pref_hdr_contrast", "pref_hdr_globalcontrast",
            "pref_hdr_saturation", "pref_hdr_baseframe", "pref_hdr_antighosting", "pref_hdr_size",
            "pref_hdr_postsharpening"};
    /**
     * Defaults line up with KEYS by index, and a key that was never saved takes its default.
     */
    public static final int[] DEFAULTS = {568, 50, 384, 1, 50, 50, 128};

    public int selectedItemId;
    public TextView selectedLabel;
    public View hintView;
    public SeekBar seekBar;
    public int contrast;
    public int globalContrast;
    public int saturation;
    public int baseFrame;
    /**
     * The base frame is an index into the burst, so it runs from 0 to HDR_FRAME_COUNT - 1.
     */
    public int maxBaseFrame;
    public int antiGhosting;
    public int size;
    public int postSharpening;

    /** {contrast, globalContrast, saturation, baseFrame, antiGhosting, size, postSharpening}. */
    public static int[] readHdrValues(SharedPreferences prefs) {
        int[] values = new int[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            // getInt throws ClassCastException if a key was stored with another type.
            values[i] = prefs.getInt(KEYS[i], DEFAULTS[i]);
        }
        return values;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hdr_settings);
        int[] v = readHdrValues(SettingsStore.getSharedPreferences(this));
        contrast = v[0];
        globalContrast = v[1];
        saturation = v[2];
        baseFrame = v[3];
        antiGhosting = v[4];
        size = v[5];
        postSharpening = v[6];
        maxBaseFrame = PhotoModule.HDR_FRAME_COUNT - 1;
        selectedLabel = findViewById(R.id.hdr_selected);
        hintView = findViewById(R.id.hdr_hint);
        seekBar = findViewById(R.id.hdr_seekbar);
        // Disabled until a parameter is chosen.
        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(this);
        View button = findViewById(R.id.hdr_parameter_button);
        PopupMenu menu = new PopupMenu(this, button);
        menu.inflate(R.menu.hdr_parameters);
        menu.setOnMenuItemClickListener(new HdrMenuItemListener(this));
        button.setOnClickListener(new PopupClickListener(this, menu));
    }

    /**
     * Sets the selected parameter back from the percent the user moved to (inverse of
     * HdrMenuItemListener); the listener's own setProgress changes nothing.
     */
    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        int id = selectedItemId;
        if (id == R.id.hdr_contrast) {
            // Contrast spans 368 to 768. Progress 50 gives 368 + 50 * 400 / 100 = 568, the
            // default.
            save(0, contrast = 368 + progress * (768 - 368) / 100);
        } else if (id == R.id.hdr_globalcontrast) {
            // Global contrast is the percent itself, from 0 to 100.
            save(1, globalContrast = progress);
        } else if (id == R.id.hdr_saturation) {
            // Saturation spans 0 to 768. Progress 50 gives 384, the default.
            save(2, saturation = progress * 768 / 100);
        } else if (id == R.id.hdr_baseframe) {
            // With a burst of 5 frames, maxBaseFrame is 4: progress 40 gives 40 * 5 / 100 - 1 = 1,
            // and progress 100 gives exactly 4. Below 20 the result is -1, which the clamp lifts
            // to 0.
            int frame = progress * (maxBaseFrame + 1) / 100 - 1;
            save(3, baseFrame = Math.max(0, Math.min(maxBaseFrame, frame)));
        } else if (id == R.id.hdr_antighosting) {
            // Reversed range: 0 gives 150, 100 gives 1.
            save(4, antiGhosting = 150 + progress * (1 - 150) / 100);
        } else if (id == R.id.hdr_size) {
            // Size spans 2 to 200. Progress 50 gives 2 + 9900 / 100 = 101.
            save(5, size = 2 + progress * (200 - 2) / 100);
        } else if (id == R.id.hdr_postsharpening) {
            // Post sharpening spans 0 to 256. Progress 50 gives 128, the default.
            save(6, postSharpening = progress * 256 / 100);
        }
    }

    public void save(int index, int value) {
        // apply updates memory at once and writes to disk in the background, so a fast drag
        // doesn't block the UI thread. The index picks the key from KEYS.
        SettingsStore.getSharedPreferences(this).edit().putInt(KEYS[index], value).apply();
    }

    /**
     * Touch start and stop need no work, because every change is saved as it happens.
     */
    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}
