/*
 * Implemented by AutoFocusTask, which ignores the timeout flags.
 */
package app.ui.overlay;

/**
 * Shows the state of a focus pass: started, succeeded, failed, or nothing.
 */
public interface FocusIndicator {
    void showStart();

    void showSuccess(boolean timeout);

    void showFail(boolean timeout);

    void clear();
}
