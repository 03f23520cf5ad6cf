/*
 * Declares the callbacks a photo UI implementation receives from its host. These cover activity
 * lifecycle steps, several split into before-super and after-super halves, and key, touch and back
 * input. They also cover configuration and orientation changes, activity results, and texture-copy
 * notifications. The interface holds no state or code of its own.
 */
package app.camera.capture;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.solronia.camera.CameraActivity;

public interface PhotoUiHandler {
    void onStop();

    void onPauseBeforeSuper();

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onKeyUp(int keyCode, KeyEvent event);

    boolean onBackPressed();

    void onResumeBeforeSuper();

    void init(CameraActivity activity, View view, boolean tapToFocus);

    void onDestroy();

    void onSingleTapUp(View view, int x, int y);

    void onCaptureTextureCopied();

    void installIntentFilter();

    void updateCameraAppView();

    void onPreviewTextureCopied();

    void onResumeAfterSuper();

    void setSwipingEnabled(boolean enabled);

    void onOrientationChanged(int orientation);

    void onPauseAfterSuper();

    void onUserInteraction();

    boolean needsSwitcher();

    boolean dispatchTouchEvent(MotionEvent event);

    void onConfigurationChanged(Configuration newConfig);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
