/*
 * Base for camera preferences. It reads its key from the CameraPreference styled attributes at
 * construction and fetches the shared preferences store lazily, on first use.
 */
package app.camera.capture;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import app.camera.R;

public abstract class PreferenceBase {
  public final Context context;

  public final String key;
  public SharedPreferences preferences;

  public PreferenceBase(Context context, AttributeSet attrs) {
    this.context = context;
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CameraPreference, 0, 0);
    // Index 0 is the first attribute in the styleable. getString returns null when the attribute
    // is not set, which leaves the key null.
    this.key = a.getString(0);
    a.recycle();
  }

  public abstract void reloadValue();

  public SharedPreferences getPreferences() {
    // The store is fetched once and cached in the field for later calls.
    if (preferences == null) {
      preferences = SettingsStore.getSharedPreferences(context);
    }
    return preferences;
  }

  public interface PreferenceListener {
    void onValueSelected(int index);

    void onListShown();

    void onListDismissed();
  }
}
