/*
 * Holds settings with their defaults. The server and the name are read from system properties,
 * when present, each time a Prefs is created.
 */
package unnamed;

/**
 * The player's settings. Sound is a static switch; the others live on Util.settings. The server
 * address and the name come from the system properties chess.server and chess.name.
 */
public final class Prefs {
    public static boolean soundOn = true;
    public boolean chatEnabled = true;
    public boolean autoReady;
    public String server = System.getProperty("chess.server", "127.0.0.1:7070");
    /**
     * The default name appends the current time modulo 1000, a number from 0 to 999.
     */
    public String name = System.getProperty("chess.name", "\u73a9\u5bb6" + System.currentTimeMillis() % 1000L);
}
