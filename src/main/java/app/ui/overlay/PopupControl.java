/*
 * Declares showing, activating, highlighting and clearing for popup controls.
 */
package app.ui.overlay;

public interface PopupControl {

    public void show();
    public void setActive(boolean active);
    public void setHighlighted(boolean highlight);
    public void clear();
}
