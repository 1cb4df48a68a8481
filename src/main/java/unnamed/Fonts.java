/*
 * Shares one medium system font and its line height across the UI, and switches a canvas into or
 * out of full-screen mode.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * The one font of the table and its line height; attach gives a canvas the whole screen.
 */
public final class Fonts {
    /**
     * Fetched once at class load. fontHeight is taken from it right after, so the two always
     * match.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int fontHeight = font.getHeight();

    public static final void attach(Canvas canvas, boolean fullScreen) {
        canvas.setFullScreenMode(fullScreen);
    }
}
