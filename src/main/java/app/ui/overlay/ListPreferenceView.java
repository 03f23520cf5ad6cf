/*
 * Abstract row that shows a ListPreference's title, keeps the index of its current value and draws
 * a touch ripple. Touch handling animates RippleState's radius property with ObjectAnimator, and
 * onDraw paints the circle from RippleState's position, radius and paint while its drawing flag is
 * set. Setting a preference or re-reading its value recomputes selectedIndex and then calls the
 * subclass's refreshView.
 */
package app.ui.overlay;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solronia.camera.ListPreference;
import com.solronia.snap.R;

public abstract class ListPreferenceView extends LinearLayout {
    public SettingChangedListener changeListener;
    public TextView titleView;
    public ListPreference preference;
    public int selectedIndex;
    public RippleState ripple;

    public ListPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ripple = new RippleState(context, this);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            return;
        }
        if (ripple.drawing) {
            canvas.drawCircle(ripple.x, ripple.y, ripple.radius, ripple.paint);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The press ripple grows to the view width.
        ripple.maxRadius = w;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        // A press starts a one-second grow from 0 to maxRadius and marks the view pressed.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isEnabled()) {
            ripple.drawing = true;
            ripple.outside = false;
            ripple.x = event.getX();
            ripple.y = event.getY();
            ripple.animator = ObjectAnimator.ofFloat(ripple, "radius", 0.0F, ripple.maxRadius).setDuration(1000L);
            ripple.animator.setInterpolator(new AccelerateDecelerateInterpolator());
            ripple.animator.start();
            setPressed(true);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && isEnabled()) {
            ripple.x = event.getX();
            ripple.y = event.getY();
            // Leaving the bounds unpresses the view and shrinks the ripple to 0 over 400 ms.
            // Inside the bounds, the radius is set to 50 dp, for example 100 px at density 2.
            ripple.outside = ripple.x < 0.0F || ripple.y < 0.0F
                    || ripple.x > getWidth() || ripple.y > getHeight();
            if (ripple.outside) {
                setPressed(false);
                if (ripple.animator != null) {
                    ripple.animator.cancel();
                }
                ripple.animator = ObjectAnimator.ofFloat(ripple, "radius", ripple.radius, 0.0F).setDuration(400L);
                ripple.animator.setInterpolator(new AccelerateDecelerateInterpolator());
                ripple.animator.start();
                ripple.drawing = true;
            } else {
                ripple.applyRadius((int) (50 * ripple.density + 0.5F));
            }
        } else {
            // Every event except an enabled, in-bounds release ends here. Only a cancel shrinks
            // the ripple before the superclass result is returned.
            if (event.getActionMasked() != MotionEvent.ACTION_UP || ripple.outside || !isEnabled()) {
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    setPressed(false);
                    if (ripple.animator != null) {
                        ripple.animator.cancel();
                    }
                    ripple.animator = ObjectAnimator.ofFloat(ripple, "radius", ripple.radius, 0.0F).setDuration(400L);
                    ripple.animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    ripple.animator.start();
                    ripple.drawing = true;
                }
                return handled;
            }
            ripple.x = event.getX();
            ripple.y = event.getY();
            // The final radius is the larger of the view width and the release point's distance
            // from the top-left corner. For example, a release at (300, 400) in a 200-wide view
            // grows to 500.
            float max = Math.max((float) Math.sqrt(ripple.y * ripple.y + ripple.x * ripple.x), ripple.maxRadius);
            if (ripple.drawing) {
                ripple.animator.cancel();
            }
            ripple.animator = ObjectAnimator.ofFloat(ripple, "radius", (int) (50 * ripple.density + 0.5F), max);
            ripple.animator.setDuration(200L);
            ripple.animator.setInterpolator(new AccelerateDecelerateInterpolator());
            ripple.animator.addListener(new RippleEndListener(ripple));
            ripple.animator.start();
            // A release that reaches here returns true either way, as do enabled presses and
            // moves.
            if (handled) {
                return handled;
            }
        }
        return true;
    }

    public abstract void refreshView();

    /**
     * The title is set only for a non-null preference, but the field is replaced either way.
     */
    public void setPreference(ListPreference preference) {
        if (preference != null)
            setTitle(preference.title);
        this.preference = preference;
        updateSelection();
    }

    public void setSettingChangedListener(SettingChangedListener listener) {
        this.changeListener = listener;
    }

    /**
     * A null preference leaves selectedIndex and the view as they were.
     */
    public void updateSelection(){
        if (preference == null) return;
        selectedIndex = preference.findIndexOfValue(preference.getValue());
        refreshView();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // setTitle depends on this lookup, so it cannot run before inflation finishes.
        titleView = findViewById(R.id.title);

    }

    public interface SettingChangedListener {
        public void onSettingChanged(ListPreference changedPref);
    }
}
