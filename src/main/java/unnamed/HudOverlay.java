/*
 * Holds UI layers in the order they were added and draws them in that order. A tap goes to each
 * layer until one takes it, and then the canvas is repainted.
 */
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
        int i = 0;
        while (i < this.layers.size()) {
            ((UiLayer)this.layers.elementAt(i)).draw(graphics);
            ++i;
        }
    }

    /**
     * Where layers overlap, the layer added first wins the tap, though it is drawn beneath later
     * ones. Nothing is repainted when no layer takes the tap.
     */
    public final void handlePointer(int x, int y) {
        int i = 0;
        while (i < this.layers.size()) {
            if (((UiLayer)this.layers.elementAt(i)).handlePointer(x, y)) {
                this.canvas.repaint();
                return;
            }
            ++i;
        }
    }
}
