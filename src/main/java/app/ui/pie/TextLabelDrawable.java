/*
 * Drawable that paints one piece of bold white text with a soft dark shadow, centred horizontally
 * in its bounds. Its intrinsic size comes from measuring the text once, at construction, at 18 sp.
 */
package app.ui.pie;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;

import com.solronia.snap.R;

public class TextLabelDrawable extends Drawable {

    public int mTextHeight;
    public int mTextWidth;
    public Paint mTextPaint;
    public CharSequence mText;

    public TextLabelDrawable(Resources resources, CharSequence text) {
        mText = text;
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(0xffffffff);

        // Newer platforms take the typeface family from a string resource; older ones use the
        // default bold face.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            mTextPaint.setTypeface(Typeface.create(resources.getString(R.string.pie_font_name),
                    Typeface.BOLD));
        } else {
            mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setShadowLayer(16f, 0f, 0f, Color.argb(0xc0, 0, 0, 0));

        float textSizeSp = 18;
        // 18 sp is scaled by the display metrics; for example, a scale of 2 gives 36 px.
        float pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp,
                resources.getDisplayMetrics());
        mTextPaint.setTextSize(pixel);
        // Rounded to the nearest pixel.
        mTextWidth = (int) (mTextPaint.measureText(text, 0, text.length()) + 0.5);
        // With a null argument, getFontMetricsInt returns the font's recommended line spacing,
        // used here as the intrinsic height.
        mTextHeight = mTextPaint.getFontMetricsInt(null);
    }

    @Override
    public void draw(Canvas canvas) {
    	Rect bounds = getBounds();
        // Centre alignment centres the text on centerX(), but centerY() is the baseline, so the
        // glyphs sit above the vertical centre.
        canvas.drawText(mText, 0, mText.length(), bounds.centerX(), bounds.centerY(), mTextPaint);
    }

    @Override
    public int getIntrinsicHeight() {
        return mTextHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return mTextWidth;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Alpha and colour filter go straight to the text paint.
     */
    @Override
    public void setAlpha(int alpha) {
        mTextPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mTextPaint.setColorFilter(cf);
    }
}
