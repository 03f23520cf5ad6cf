/*
 * A row built on ListPreferenceView that shows the current value in a child TextView. A click
 * opens a single-choice dialog of the preference's entry values. Picking one stores it in the
 * preference, updates the selection and notifies the change listener, and only then closes the
 * dialog.
 */
package app.ui.overlay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.solronia.snap.R;

/**
 * Row showing a preference's title and value; a click lists the values to choose from.
 */
public class ListPreferenceRowView extends ListPreferenceView {
    public TextView valueView;

    public ListPreferenceRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The ripple is drawn in onDraw, which a LinearLayout skips by default.
        setWillNotDraw(false);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList();
            }
        });
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // valueView is found only once inflation finishes, so a refreshView call before then would
        // find it null.
        valueView = findViewById(R.id.value);
    }

    @Override
    public void refreshView() {
        valueView.setText(preference.getValue());
    }

    public void showList() {
        // A row with no bound preference ignores clicks.
        if (preference == null) return;
        // selectedIndex from the parent class marks the current choice, and entryValues serve
        // directly as the dialog's labels.
        new AlertDialog.Builder(getContext())
                .setTitle(preference.title)
                .setSingleChoiceItems(preference.entryValues, selectedIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onValueSelected(which);
                                // The dialog is dismissed after onValueSelected returns, so it
                                // closes only once the listener has run.
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    public void onValueSelected(int index) {
        preference.setValueIndex(index);
        updateSelection();
        if (changeListener != null) {
            changeListener.onSettingChanged(preference);
        }
    }
}
