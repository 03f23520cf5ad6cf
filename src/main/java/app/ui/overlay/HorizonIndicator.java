/*
 * Draws a level gauge at the view centre: a target icon, three pitch lines and a pair of horizon
 * markers, all turned by -roll and scaled by half the display density. tilt and pitch are only
 * read here, at draw time, while roll comes from setOrientation. onDraw sets levelled when tilt is
 * within ±0.5, which swaps in the level filter and paint and makes isActive true while visible.
 * The overlay starts invisible and ignores touch.
 */
package app.ui.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.solronia.snap.R;

public class HorizonIndicator extends OverlayRenderer {

    public float tilt;

    public float pitch;

    public int roll;

    public boolean levelled = false;

    public Paint tickPaint;
    
    public float scale = 1;
    
    public Drawable focusDrawable;
    public Drawable horizonDrawable;

    public Paint backgroundPaint;

    public Paint outlinePaint;

    public int centerX;

    public int centerY;

    public Paint levelPaint;

    public Paint tiltedPaint;

    public Paint fillPaint;

    public Paint shadowPaint;

    public Path pointerPath;

    public Paint guidePaint;

    public Paint dimPaint;

    public boolean antiAlias = true;

    public ColorFilter levelFilter;

    public ColorFilter tiltFilter;

    public HorizonIndicator(Context context) {

        // A density of 3.0 draws the gauge at 1.5 times its nominal units.
        scale = context.getResources().getDisplayMetrics().density / 2;
        Log.i("HorizonRenderer", "Scale:" + scale);
        
        focusDrawable = context.getResources().getDrawable(R.drawable.focus);
        int w = focusDrawable.getIntrinsicWidth();
        int h = focusDrawable.getIntrinsicHeight();
        focusDrawable.setBounds(-w / 2, -h / 2, w / 2, h / 2);

        horizonDrawable = context.getResources().getDrawable(R.drawable.horizon_line);
        w = horizonDrawable.getIntrinsicWidth();
        h = horizonDrawable.getIntrinsicHeight();
        // Bounds run from x 0 to the drawable width, so a 180-degree turn makes it extend left of
        // the origin.
        horizonDrawable.setBounds(0, -h / 2, w, h / 2);

        int r = context.getResources().getDimensionPixelSize(R.dimen.focus_inner_stroke);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(antiAlias);
        fillPaint.setColor(0xfff24141);
        fillPaint.setStyle(Paint.Style.FILL);

        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(antiAlias);
        outlinePaint.setColor(0xffffffff);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2f);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(antiAlias);
        backgroundPaint.setColor(0xff21f221);
        backgroundPaint.setStyle(Paint.Style.FILL);

        fillPaint.setStrokeWidth(r);

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(antiAlias);
        shadowPaint.setColor(Color.argb(64, 0, 0, 0));
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeCap(Paint.Cap.SQUARE);
        shadowPaint.setStrokeWidth(r * 3);

        int fill = Color.argb(64, 128, 128, 128);
        dimPaint = new Paint();
        dimPaint.setColor(fill);
        visible = false;

        // --------------------------------------------------

        tickPaint = new Paint();
        tickPaint.setAntiAlias(antiAlias);
        tickPaint.setColor(0xc0ffffff);
        tickPaint.setStrokeWidth(r);

        levelPaint = new Paint();
        levelPaint.setAntiAlias(antiAlias);
        levelPaint.setColor(0xff00ff00);
        levelPaint.setStrokeWidth(r);

        tiltedPaint = new Paint();
        tiltedPaint.setAntiAlias(antiAlias);
        tiltedPaint.setColor(0xffffff00);
        tiltedPaint.setStrokeWidth(r);

        guidePaint = new Paint();
        guidePaint.setAntiAlias(antiAlias);
        guidePaint.setColor(0x80ffffff);
        guidePaint.setStrokeWidth(r);

        pointerPath = new Path();

        pointerPath.moveTo(-10, -10);
        pointerPath.lineTo(7, 0);
        pointerPath.lineTo(-10, 10);
        pointerPath.close();

        // Both filters scale red, green and blue by the diagonal values and keep alpha; they
        // differ only in the red factor.
        levelFilter = new ColorMatrixColorFilter(
                new ColorMatrix(new float[] { 0.12941177f, 0, 0, 0, 0,//
                                0, 0.9490196f, 0, 0, 0, //
                                0, 0, 0.12941177f, 0, 0, //
                                0, 0, 0, 1, 0, }));

        tiltFilter = new ColorMatrixColorFilter(
        		new ColorMatrix(new float[] { 0.9490196f, 0, 0, 0, 0,//
        						0, 0.9490196f, 0, 0, 0, //
        						0, 0, 0.12941177f, 0, 0, //
        						0, 0, 0, 1, 0, }));
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        Log.i("HorizonRenderer", "Layout:" + l + "," + r + "," + t + "," + b);
        left = l;
        right = r;
        this.top = t;
        bottom = b;
        
        // Half the width and height, not offset by l or t.
        centerX = (r - l) / 2;
        centerY = (b - t) / 2;
    }

    @Override
    public void setOrientation(int orientation, int colour) {
        this.roll = orientation;
    }

    @Override
    public boolean handlesTouch() {
        return false;
    }

    @Override
    public boolean isActive() {

        if (!visible) {
            return false;
        }
        // Reads the levelled field that onDraw sets.
        return levelled;
    }

    @Override
    public void onDraw(Canvas canvas) {

        int limit = 30;
        int step = 15;
        
        canvas.save();
        
        canvas.translate(centerX, centerY);
        canvas.rotate(-roll);
        
        canvas.scale(scale, scale);
        
        canvas.save();
        
        // Recomputed on every frame, so levelled reflects the last drawn frame.
        levelled = tilt < 0.5 && tilt > -0.5; 
        
        if(levelled ){
            focusDrawable.setColorFilter(levelFilter);
        }else{
            focusDrawable.setColorFilter(null);
        }
        focusDrawable.draw(canvas);
        
        // Pitch lines and horizon markers turn by twice the tilt; the target icon was drawn before
        // this and follows only roll.
        canvas.rotate(tilt * 2,0,0);


        float lineMax = 100;
        int radius = 80;

        // pitch lines as chords of a circle of the given radius
        for (int deg = (int) pitch - step; deg <= (int) pitch + step; deg += step) {

            // The loop yields three lines at (int) pitch - 15, (int) pitch and (int) pitch + 15.
            // deg * radius / limit uses integer arithmetic, so pitch 10 gives y values of -13, 26
            // and 66; the half-chord a for 66 is sqrt(6400 - 4356), about 45.
            float y = deg * radius / limit;
            float a = (float) Math.sqrt((radius * radius) - (y * y));
            // Lines 100 units or more from the centre, or off the circle, are skipped.
            if (Math.abs(y) < Math.min(lineMax, radius)) {
                canvas.drawLine(-a, y, a, y, shadowPaint);
                // min(lineMax, radius) is 80, so a line draws only while |y| < 80, which also
                // keeps the square-root argument positive. Only the line at the current pitch uses
                // the level or tilted paint.
                canvas.drawLine(-a, y, a, y,
                        (deg == (int) pitch) ? (levelled ? levelPaint : tiltedPaint) : tickPaint);
            }
        }
        
        // Left marker: shifted to x -100 and turned so it extends leftward. The filter set here
        // also applies to the right marker.
        canvas.translate(-100,0);
    
        canvas.rotate(180);
        horizonDrawable.setColorFilter(levelled?levelFilter:tiltFilter);
        horizonDrawable.draw(canvas);
        
        canvas.rotate(180);
        // Undoing the turn and moving 200 places the unflipped marker at x +100, extending right.
        canvas.translate(200,0);
        horizonDrawable.draw(canvas);
        
        // The two restores match the two saves, undoing the tilt and then the roll, scale and
        // translation.
        canvas.restore();
        
        canvas.restore();

    }

}
