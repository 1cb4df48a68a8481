/*
 * A touch button with its own copy of its bounds and up to three pictures; UiLayer draws it and
 * asks it for hits. Both contains and draw depend on enabled, so a disabled button takes no tap
 * but may still be drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A touch button. An enabled button shows its normal or selected picture; a disabled one shows
 * its disabled picture, or nothing when it has none.
 */
public final class MenuButton {
    public boolean enabled = true;
    /**
     * setBounds copies the values into this object, so later changes to the caller's Bounds don't
     * move the button.
     */
    private Bounds bounds = new Bounds(0, 0);
    private Image image;
    private Image selectedImage;
    private Image disabledImage;

    /**
     * Without bounds the size stays zero, so contains never hits.
     */
    public MenuButton() {
    }

    public MenuButton(Bounds bounds) {
        this.setBounds(bounds);
    }

    /**
     * The third picture, shown while pressed, is not used on a touch screen.
     */
    public final void setImages(Image image, Image selectedImage, Image pressedImage, Image disabledImage) {
        this.image = image;
        this.selectedImage = selectedImage;
        this.disabledImage = disabledImage;
    }

    public final void setBounds(Bounds bounds) {
        this.bounds.set(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public final int getX() {
        return this.bounds.x;
    }

    public final int getY() {
        return this.bounds.y;
    }

    public final int getWidth() {
        return this.bounds.width;
    }

    public final int getHeight() {
        return this.bounds.height;
    }

    public final boolean contains(int x, int y) {
        // A disabled button ignores taps even where it is drawn.
        return this.enabled && this.bounds.contains(x, y);
    }

    public final void draw(Graphics graphics, boolean selected) {
        Image image = this.enabled ? (selected ? this.selectedImage : this.image) : this.disabledImage;
        // With no picture nothing is drawn, yet an enabled button still takes taps inside its
        // bounds.
        if (image != null) {
            graphics.drawImage(image, this.bounds.x, this.bounds.y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
