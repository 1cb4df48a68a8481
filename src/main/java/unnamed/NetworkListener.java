/*
 * Implemented by GameContext. Transport calls it from its reader thread for messages, from its
 * timer thread for ticks and timeouts, and from the reader or writer thread for a lost connection.
 */
package unnamed;

/**
 * What the connection reports: every message, a lost connection, an answer that did not come in
 * time, and a tick a few times a second.
 */
public interface NetworkListener {
    public boolean handleMessage(int code, Message message);

    public void onConnectionLost();

    public void showNetworkError(int code, long elapsed);

    public void showMessage(int code, String text);

    public void onTick(long now);
}
