package unnamed;

/**
 * What the connection reports: every message, a lost connection, an answer that did not come in
 * time, and a tick a few times a second.
 */
public interface NetworkListener {
    public boolean handleMessage(int n, Message message);

    public void onConnectionLost();

    public void showNetworkError(int n, long l);

    public void showMessage(int n, String string);

    public void onTick(long l);
}
