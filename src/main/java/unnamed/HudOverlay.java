package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The button layers drawn over a canvas, in the order they were added.
 */
public final class HudOverlay {
    private Canvas canvas;
    private Vector layers = new Vector();

    public HudOverlay(Canvas canvas) {
        this.canvas = canvas;
    }

    public final void addLayer(UiLayer uiLayer) {
        this.layers.addElement(uiLayer);
    }

    public final void draw(Graphics graphics) {
        int n = 0;
        while (n < this.layers.size()) {
            ((UiLayer)this.layers.elementAt(n)).draw(graphics);
            ++n;
        }
    }

    public final void handlePointer(int n, int n2) {
        int n3 = 0;
        while (n3 < this.layers.size()) {
            if (((UiLayer)this.layers.elementAt(n3)).handlePointer(n, n2)) {
                this.canvas.repaint();
                return;
            }
            ++n3;
        }
    }
}
