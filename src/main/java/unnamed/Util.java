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
    public static Prefs settings = new Prefs();

    /**
     * Reads a frame pack: a short count, then each frame as an int length and its PNG bytes. A
     * broken pack throws a RuntimeException.
     */
    public static final Image[] loadFrames(InputStream inputStream) {
        try {
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            Image[] imageArray = new Image[dataInputStream.readShort()];
            int n = 0;
            while (n < imageArray.length) {
                byte[] byArray = new byte[dataInputStream.readInt()];
                dataInputStream.readFully(byArray);
                imageArray[n] = Image.createImage(byArray, 0, byArray.length);
                ++n;
            }
            dataInputStream.close();
            return imageArray;
        }
        catch (IOException iOException) {
            throw new RuntimeException(iOException.toString());
        }
    }

    /**
     * Cuts n3 columns by n4 rows of n x n2 cells; the result is indexed [column][row].
     */
    public static final Image[][] split2d(Image image, int n, int n2, int n3, int n4) {
        Image[][] imageArray = new Image[n3][n4];
        int n5 = 0;
        while (n5 < n3) {
            int n6 = 0;
            while (n6 < n4) {
                imageArray[n5][n6] = Image.createImage(image, n5 * n, n6 * n2, n, n2, Sprite.TRANS_NONE);
                ++n6;
            }
            ++n5;
        }
        return imageArray;
    }

    /**
     * Cuts n3 cells of n x n2 from row n4.
     */
    public static final Image[] split1d(Image image, int n, int n2, int n3, int n4) {
        Image[] imageArray = new Image[n3];
        int n5 = 0;
        while (n5 < n3) {
            imageArray[n5] = Image.createImage(image, n5 * n, n4 * n2, n, n2, Sprite.TRANS_NONE);
            ++n5;
        }
        return imageArray;
    }

    /**
     * Draws the n3 x n4 cell at (n5, n6) of the image at (n, n2); bl restores the clip after.
     */
    public static final void drawCell(int n, int n2, int n3, int n4, Image image, int n5, int n6, Graphics graphics, boolean bl) {
        int n7 = graphics.getClipX();
        int n8 = graphics.getClipY();
        int n9 = graphics.getClipWidth();
        int n10 = graphics.getClipHeight();
        graphics.clipRect(n, n2, n3, n4);
        graphics.drawImage(image, n - n5, n2 - n6, Graphics.TOP | Graphics.LEFT);
        if (bl) {
            graphics.setClip(n7, n8, n9, n10);
        }
    }

    public static final void playSound(int n) {
        if (!Prefs.soundOn) {
            return;
        }
        try {
            Manager.playTone(60 + n, 80, 60);
        }
        catch (Exception exception) {
            // MediaException, or a runtime exception where the machine has no audio line.
        }
    }

    /**
     * A one-button notice that reports its button to the listener.
     */
    public static final void showDialog(String string, String string2, DialogListener dialogListener) {
        new Dialog().show(string, string2, dialogListener, 0, "\u786e\u5b9a", 1);
    }

    /**
     * A confirmation: confirm reports Dialog.ID_EXIT and back Dialog.ID_BACK.
     */
    public static final void showDialog(String string, String string2, DialogListener dialogListener, int n) {
        new Dialog().show(string, string2, dialogListener, n, "\u8fd4\u56de", 2);
    }

    public static final void showAlert(String string, String string2, DialogListener dialogListener, int n) {
        new Dialog().show(string, string2, dialogListener, n, "\u786e\u5b9a", 1);
    }

    /**
     * bl puts the fields on one line.
     */
    public static final String describe(Player player, boolean bl) {
        String string = bl ? " " : "\n";
        return "\u7528\u6237\uff1a" + player.name + string + "\u5ea7\u4f4d\uff1a" + (player.seat + 1) + string + "\u9635\u8425\uff1a" + (player.side == 0 ? "\u7ea2\u65b9" : "\u84dd\u65b9") + string + "\u79ef\u5206\uff1a" + player.score;
    }

    /**
     * Unpacks up to four characters from the int, high byte first, up to the first zero byte.
     */
    public static final String readString(int n) {
        StringBuffer stringBuffer = new StringBuffer();
        int n2 = 24;
        while (n2 >= 0 && (n >> n2 & 0xFF) != 0) {
            stringBuffer.append((char)(n >> n2 & 0xFF));
            n2 -= 8;
        }
        return stringBuffer.toString();
    }
}
