/*
 * Smoke test that both activities start in landscape and render; each window is saved as a PNG
 * under target/screens, relative to the working directory. TestCamera.reset runs first so the
 * camera screen can open its camera, which the non-null proxy confirms.
 */
package com.solronia.camera;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app's two screens and saves a screenshot of each under target/screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ScreensTest {

    @Test
    public void startsBothScreens() throws Exception {
        TestCamera.reset();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertNotNull(((PhotoModule) camera.module).cameraProxy);
        save(camera, "camera.png");
        save(Robolectric.buildActivity(HDRActivity.class).setup().get(), "hdr.png");
    }

    static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since a bitmap of zero width or height cannot
        // be created.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // The camera image would fill what Robolectric leaves clear of the preview.
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.DST_OVER);
        File dir = new File("target/screens");
        // The result is ignored; if the folder cannot be made, opening the file fails instead.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // Quality 100 is ignored for lossless PNG. A false result fails the test.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
