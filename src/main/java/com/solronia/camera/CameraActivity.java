/*
 * Hosts a PhotoModule and forwards every lifecycle callback, key, touch, back press and activity
 * result to it through PhotoUiHandler. For keys, touches and back presses the module is asked
 * first, and the platform default runs only when the module returns false. An
 * OrientationEventListener feeds device orientation to the module while the activity is resumed.
 */
package com.solronia.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;

import app.camera.capture.PhotoUiHandler;
import com.solronia.snap.R;

/**
 * The camera screen: it hands its lifecycle, keys, touches and results to the photo module.
 */
public class CameraActivity extends Activity {
    public PhotoUiHandler module;
    public OrientationEventListener orientationListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked only from API 23, where runtime permissions exist. Earlier versions rely on
        // grants made at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The camera opens on the resume that follows the answer.
            requestPermissions(new String[] {Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
        // The layout and module are set up whether or not permission is granted yet, because the
        // request does not block.
        setContentView(R.layout.camera);
        View root = findViewById(R.id.camera_root);
        module = new PhotoModule();
        module.init(this, root, true);
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                module.onOrientationChanged(orientation);
            }
        };
    }

    @Override
    public void onResume() {
        // The module gets hooks on both sides of super.onResume, so it can do work before and
        // after the activity is resumed.
        module.onResumeBeforeSuper();
        super.onResume();
        module.onResumeAfterSuper();
        // The listener is enabled last here and disabled first in onPause, so orientation changes
        // reach the module only while it is resumed.
        orientationListener.enable();
    }

    @Override
    public void onPause() {
        orientationListener.disable();
        module.onPauseBeforeSuper();
        super.onPause();
        module.onPauseAfterSuper();
    }

    @Override
    public void onStop() {
        super.onStop();
        module.onStop();
    }

    @Override
    public void onDestroy() {
        // The module is destroyed before super.onDestroy, while the activity is still whole.
        module.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The || short-circuits, so a key the module consumes never reaches the activity's default
        // handling.
        return module.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return module.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (!module.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When the module returns true, the touch is swallowed before any view in the window sees
        // it.
        return module.dispatchTouchEvent(event) || super.dispatchTouchEvent(event);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        module.onUserInteraction();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        module.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        module.onActivityResult(requestCode, resultCode, data);
    }
}
