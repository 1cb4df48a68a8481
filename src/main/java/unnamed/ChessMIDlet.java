/*
 * Builds the context and its canvas on the first start, then connects to the table. Util.app is
 * set first because dialogs and screens reach the display through it.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the table client: the context, its table screen and the connection. The table screen
 * comes up when the server seats the player.
 */
public final class ChessMIDlet
extends MIDlet {
    public Display display;

    protected final void startApp() {
        // startApp runs again on resume; because the display is set on the first start, later
        // calls return at once.
        if (this.display != null) {
            return;
        }
        Util.app = this;
        this.display = Display.getDisplay(this);
        GameContext gameContext = new GameContext();
        gameContext.canvas = new MilitaryChessCanvas(this, gameContext);
        gameContext.enterTable();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
