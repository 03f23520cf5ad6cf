/*
 * Holds one choice from a fixed list of values: the constructor reads the title, allowed values
 * and default from the XML attributes, getValue loads the stored choice from shared preferences on
 * first use and caches it, and setValue updates the cache and writes it back under key.
 */
package com.solronia.camera;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import app.camera.capture.PreferenceBase;
import com.solronia.snap.R;

/**
 * A setting with a fixed list of values, read from a preference XML file; the chosen value is
 * saved under the preference's key.
 */
public class ListPreference extends PreferenceBase {
    public String title;
    public CharSequence[] entryValues;
    public final String defaultValue;
    public String value;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListPreference, 0, 0);
        title = a.getString(R.styleable.ListPreference_title);
        entryValues = a.getTextArray(R.styleable.ListPreference_entryValues);
        defaultValue = a.getString(R.styleable.ListPreference_defaultValue);
        // The attribute array is recycled only after all three values have been read from it.
        a.recycle();
    }

    public String getValue() {
        // Loaded lazily; once cached, a value written elsewhere is not seen until reloadValue runs
        // again.
        if (value == null) {
            reloadValue();
        }
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        // apply writes in the background; the field is set first so getValue returns the new value
        // at once.
        getPreferences().edit().putString(key, value).apply();
    }

    public void setValueIndex(int index) {
        setValue(entryValues[index].toString());
    }

    /** The index of value among entryValues, or -1. */
    public int findIndexOfValue(String value) {
        // A null value or a preference with no entries gives -1; the comparison is by content, so
        // any CharSequence type can match.
        if (value != null && entryValues != null) {
            for (int i = 0; i < entryValues.length; i++) {
                if (value.contentEquals(entryValues[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void reloadValue() {
        // Falls back to the XML default when nothing is stored under key.
        value = getPreferences().getString(key, defaultValue);
    }
}
