/*
 * Static helpers shared by the UI. They hold the app and settings, cut frame packs and sprite
 * sheets into images, draw a single cell under a clip, play a short tone, show dialogs, describe
 * players and unpack four-character ints. app is set in ChessMIDlet.startApp and must be set
 * before any dialog is shown.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;

public final class Util {
    public static ChessMIDlet app;
    /**
     * Created at class load, so the system properties are read at that point.
     */
    public static Prefs settings = new Prefs();

    /**
     * Reads a frame pack: a short count, then each frame as an int length and its PNG bytes. A
     * broken pack throws a RuntimeException.
     */
    public static final Image[] loadFrames(InputStream stream) {
        try {
            DataInputStream input = new DataInputStream(stream);
            // For example, a pack starting 00 02 followed by two length-prefixed PNGs yields two
            // images.
            Image[] frames = new Image[input.readShort()];
            int i = 0;
            while (i < frames.length) {
                byte[] png = new byte[input.readInt()];
                input.readFully(png);
                frames[i] = Image.createImage(png, 0, png.length);
                ++i;
            }
            input.close();
            return frames;
        }
        catch (IOException e) {
            // Wrapping keeps IOException out of the signature; only e.toString() is carried over.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Cuts a grid of columns x rows cells, each width x height; the result is indexed [column][row].
     */
    public static final Image[][] split2d(Image image, int width, int height, int columns, int rows) {
        // Indexed by column first, so cells[2][1] is the cell at x 2 * width and y height.
        Image[][] cells = new Image[columns][rows];
        int column = 0;
        while (column < columns) {
            int row = 0;
            while (row < rows) {
                // The source must cover columns * width by rows * height pixels, or createImage
                // throws IllegalArgumentException.
                cells[column][row] = Image.createImage(image, column * width, row * height, width, height, Sprite.TRANS_NONE);
                ++row;
            }
            ++column;
        }
        return cells;
    }

    /**
     * Cuts count cells of width x height from the given row.
     */
    public static final Image[] split1d(Image image, int width, int height, int count, int row) {
        Image[] cells = new Image[count];
        int i = 0;
        while (i < count) {
            // For example, width 30 and row 1 take cell 2 from x 60 and y height.
            cells[i] = Image.createImage(image, i * width, row * height, width, height, Sprite.TRANS_NONE);
            ++i;
        }
        return cells;
    }

    /**
     * Draws the width x height cell at (cellX, cellY) of the image at (x, y); restoreClip restores
     * the clip after.
     */
    public static final void drawCell(int x, int y, int width, int height, Image image, int cellX, int cellY, Graphics graphics, boolean restoreClip) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // clipRect intersects with the current clip, so the cell never draws outside a clip
        // already set.
        graphics.clipRect(x, y, width, height);
        // Shifting the image by the cell offset puts that cell at (x, y). For example, cell (60,
        // 0) of the button strip drawn at (10, 20) places the image at (-50, 20).
        graphics.drawImage(image, x - cellX, y - cellY, Graphics.TOP | Graphics.LEFT);
        // Without the restore, later drawing on this Graphics stays limited to the cell.
        if (restoreClip) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public static final void playSound(int sound) {
        if (!Prefs.soundOn) {
            return;
        }
        try {
            // Note 60 is middle C in MIDI numbering, so sound counts semitones above it. Each tone
            // lasts 80 ms at volume 60.
            Manager.playTone(60 + sound, 80, 60);
        }
        catch (Exception e) {
            // MediaException, or a runtime exception where the machine has no audio line.
        }
    }

    /**
     * A one-button notice that reports its button to the listener.
     */
    public static final void showDialog(String title, String text, DialogListener listener) {
        // Single button: any press reports Dialog.ID_OK with code 0.
        new Dialog().show(title, text, listener, 0, "\u786e\u5b9a", 1);
    }

    /**
     * A confirmation: confirm reports Dialog.ID_EXIT and back Dialog.ID_BACK.
     */
    public static final void showDialog(String title, String text, DialogListener listener, int code) {
        new Dialog().show(title, text, listener, code, "\u8fd4\u56de", 2);
    }

    public static final void showAlert(String title, String text, DialogListener listener, int code) {
        // Like the one-button showDialog, but passes the given code back to the listener.
        new Dialog().show(title, text, listener, code, "\u786e\u5b9a", 1);
    }

    /**
     * oneLine puts the fields on one line.
     */
    public static final String describe(Player player, boolean oneLine) {
        String separator = oneLine ? " " : "\n";
        // The seat is shown 1-based. Side 0 gets the first label, and any other value gets the
        // second.
        return "\u7528\u6237\uff1a" + player.name + separator + "\u5ea7\u4f4d\uff1a" + (player.seat + 1) + separator + "\u9635\u8425\uff1a" + (player.side == 0 ? "\u7ea2\u65b9" : "\u84dd\u65b9") + separator + "\u79ef\u5206\uff1a" + player.score;
    }

    /**
     * Unpacks up to four characters from the int, high byte first, up to the first zero byte.
     */
    public static final String readString(int packed) {
        StringBuffer text = new StringBuffer();
        int shift = 24;
        // For example, 0x41420000 gives "AB". The right shift keeps the sign, but the 0xFF mask
        // leaves just the byte, so each char is 0 to 255.
        while (shift >= 0 && (packed >> shift & 0xFF) != 0) {
            text.append((char)(packed >> shift & 0xFF));
            shift -= 8;
        }
        return text.toString();
    }
}
