/*
 * A group of buttons confined to its bounds, with at most one selection. HudOverlay calls draw and
 * handlePointer. A tap inside the bounds picks the first enabled button under it in the order
 * added, selects it and tells the listener its index.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A group of buttons inside its bounds, with at most one selected, reporting taps to its
 * listener. wrapAround is for key navigation, which the touch table does not have.
 */
public final class UiLayer {
    public boolean wrapAround;
    private Bounds bounds = new Bounds(0, 0);
    private MenuListener listener;
    private Vector buttons = new Vector();
    /**
     * Compared by identity in draw to choose the selected picture.
     */
    private MenuButton selected;

    public UiLayer(Bounds bounds) {
        // Copies the values, so the caller may reuse its Bounds.
        this.bounds.set(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public final void setListener(MenuListener listener) {
        this.listener = listener;
    }

    public final void add(MenuButton button) {
        this.buttons.addElement(button);
    }

    public final void select(MenuButton button) {
        this.selected = button;
    }

    public final void clearSelection() {
        this.selected = null;
    }

    /**
     * Disabled buttons are drawn first, so an enabled one sharing their cell shows on top.
     */
    public final void draw(Graphics graphics) {
        int i = 0;
        // Two passes in one loop: with 3 buttons, i from 0 to 2 draws the disabled ones and i from
        // 3 to 5 the enabled ones. An empty layer skips the loop, so i % 0 never runs.
        while (i < this.buttons.size() * 2) {
            MenuButton button = (MenuButton)this.buttons.elementAt(i % this.buttons.size());
            // In the first pass i >= size is false, so only buttons with enabled false match.
            if (button.enabled == i >= this.buttons.size()) {
                button.draw(graphics, button == this.selected);
            }
            ++i;
        }
    }

    /**
     * Selects the enabled button under the tap and reports it with its index.
     */
    public final boolean handlePointer(int x, int y) {
        // A tap outside the layer is left for the next layer in HudOverlay.
        if (!this.bounds.contains(x, y)) {
            return false;
        }
        int i = 0;
        while (i < this.buttons.size()) {
            MenuButton button = (MenuButton)this.buttons.elementAt(i);
            // contains is false for disabled buttons, so they never take a tap.
            if (button.contains(x, y)) {
                this.selected = button;
                if (this.listener != null) {
                    // i is the position in the order added, disabled buttons included.
                    this.listener.onMenuItemSelected(button, i);
                }
                return true;
            }
            ++i;
        }
        // A tap inside the bounds but on no button is not taken, so nothing is repainted.
        return false;
    }
}
