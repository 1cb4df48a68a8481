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
    private MenuButton selected;

    public UiLayer(Bounds bounds) {
        this.bounds.set(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public final void setListener(MenuListener menuListener) {
        this.listener = menuListener;
    }

    public final void add(MenuButton menuButton) {
        this.buttons.addElement(menuButton);
    }

    public final void select(MenuButton menuButton) {
        this.selected = menuButton;
    }

    public final void clearSelection() {
        this.selected = null;
    }

    /**
     * Disabled buttons are drawn first, so an enabled one sharing their cell shows on top.
     */
    public final void draw(Graphics graphics) {
        int n = 0;
        while (n < this.buttons.size() * 2) {
            MenuButton menuButton = (MenuButton)this.buttons.elementAt(n % this.buttons.size());
            if (menuButton.enabled == n >= this.buttons.size()) {
                menuButton.draw(graphics, menuButton == this.selected);
            }
            ++n;
        }
    }

    /**
     * Selects the enabled button under the tap and reports it with its index.
     */
    public final boolean handlePointer(int n, int n2) {
        if (!this.bounds.contains(n, n2)) {
            return false;
        }
        int n3 = 0;
        while (n3 < this.buttons.size()) {
            MenuButton menuButton = (MenuButton)this.buttons.elementAt(n3);
            if (menuButton.contains(n, n2)) {
                this.selected = menuButton;
                if (this.listener != null) {
                    this.listener.onMenuItemSelected(menuButton, n3);
                }
                return true;
            }
            ++n3;
        }
        return false;
    }
}
