/*
 * Holds only the local seat, which onRoomInfo sets before handing the screen to the canvas.
 */
package unnamed;

/**
 * The table as the local client sees it: the real seat drawn at the bottom.
 */
public final class Screen {
    public int seat;
}
