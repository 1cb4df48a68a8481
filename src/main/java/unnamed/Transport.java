/*
 * Owns one socket and three threads of control. The reader parses each message and hands it to the
 * listener, and the writer drains a shared queue in order. A timer fires every 250 ms to check the
 * single awaited answer and forward a tick. close sets the shared closed flag and wakes the
 * writer, and lost makes sure the listener hears of a failure only once.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The connection to the game server. A reader thread hands each message to the listener, a
 * writer thread sends the queue, and a timer ticks four times a second and reports an awaited
 * answer that did not come in time.
 */
public final class Transport
implements Runnable {
    public static final int KEEP_ALIVE = 260;
    public static final long ANSWER_TIME = 20000L;
    /**
     * Static, so it counts for the latest connection only; it is reset on construction and updated
     * under the queue lock.
     */
    private static int pending;
    private NetworkListener listener;
    private StreamConnection connection;
    private DataInputStream input;
    private OutputStream output;
    private Vector queue = new Vector();
    private Timer timer = new Timer();
    /**
     * Only one answer is awaited at a time, and a later send with an answer code replaces it. -1
     * means none.
     */
    private int awaitedCode = -1;
    private long awaitedSince;
    private boolean closed;

    public Transport(String address, NetworkListener listener) throws IOException {
        this.listener = listener;
        this.connection = (StreamConnection)Connector.open("socket://" + address);
        this.input = this.connection.openDataInputStream();
        this.output = this.connection.openOutputStream();
        // Threads start only after both streams are open, so a failed open leaves no thread
        // running.
        pending = 0;
        new Thread(this).start();
        new Thread(new Runnable(){
            public final void run() {
                Transport.this.writeQueue();
            }
        }).start();
        this.timer.schedule(new TimerTask(){
            public final void run() {
                Transport.this.tick(System.currentTimeMillis());
            }
        }, 250L, 250L);
    }

    /**
     * Bytes queued and not yet written.
     */
    public static final int pendingBytes() {
        return pending;
    }

    /**
     * Queues the message; an answer code other than -1 is awaited for ANSWER_TIME.
     */
    public final void send(Message message, int answerCode) {
        // After close, a send is dropped without notice.
        if (this.closed) {
            return;
        }
        if (answerCode != -1) {
            this.awaitedSince = System.currentTimeMillis();
            this.awaitedCode = answerCode;
        }
        synchronized (this.queue) {
            // Added before queueing and subtracted after the write, so pendingBytes includes the
            // message being written.
            pending += message.data.length;
            this.queue.addElement(message);
            this.queue.notify();
        }
    }

    public final void keepAlive() {
        Message message = new Message(8);
        message.putInt(0, KEEP_ALIVE);
        // Awaits its own echo, so a server that stops answering raises a network error after
        // ANSWER_TIME.
        this.send(message, KEEP_ALIVE);
    }

    public final void run() {
        try {
            while (!this.closed) {
                int code = this.input.readInt();
                int length = this.input.readInt();
                // For a top-bit code the buffer is 12 + length bytes, and everything after the
                // first 8 is read from the stream, which is length + 4 bytes.
                Message message = new Message(Message.headerSize(code) + length);
                message.putInt(0, code);
                message.putInt(4, length);
                this.input.readFully(message.data, 8, message.data.length - 8);
                // Any message carrying the awaited code clears the timeout before the listener
                // sees it.
                if (code == this.awaitedCode) {
                    this.awaitedCode = -1;
                }
                this.listener.handleMessage(code, message);
            }
        }
        catch (IOException e) {
        }
        // Reached on end of stream, on a read error or once closed; lost does nothing if already
        // closed.
        this.lost();
    }

    /**
     * Writes the queue in order; after close it writes what is left, such as a last 515, and
     * then shuts the connection.
     */
    private final void writeQueue() {
        try {
            while (true) {
                Message message;
                synchronized (this.queue) {
                    // Waits while the queue is empty. close wakes it, and whatever is still queued
                    // is written before the loop ends.
                    while (this.queue.isEmpty() && !this.closed) {
                        this.queue.wait();
                    }
                    if (this.queue.isEmpty()) {
                        break;
                    }
                    // The message stays queued while it is written outside the lock, so send can
                    // add more without waiting on the socket.
                    message = (Message)this.queue.elementAt(0);
                }
                this.output.write(message.data);
                this.output.flush();
                synchronized (this.queue) {
                    this.queue.removeElementAt(0);
                    pending -= message.data.length;
                }
            }
        }
        catch (Exception e) {
            // A write error reports the loss and then falls through to closing the streams.
            this.lost();
        }
        try {
            // The streams and socket are closed only here, after the queue drains or a write
            // fails.
            this.input.close();
            this.output.close();
            this.connection.close();
        }
        catch (IOException e) {
        }
    }

    final void tick(long now) {
        // For example, an answer awaited since 1000 ms and a tick at 21 001 ms gives 20 001 > 20
        // 000, so the code is reported once and then cleared.
        if (this.awaitedCode != -1 && now - this.awaitedSince > ANSWER_TIME) {
            int code = this.awaitedCode;
            this.awaitedCode = -1;
            this.listener.showNetworkError(code, now - this.awaitedSince);
        }
        this.listener.onTick(now);
    }

    /**
     * synchronized so the reader and writer can't both report the loss. The closed check makes it
     * report at most once, and a deliberate close never reports.
     */
    private final synchronized void lost() {
        if (this.closed) {
            return;
        }
        this.close();
        this.listener.onConnectionLost();
    }

    public final void close() {
        // The socket stays open here; the writer closes it after the queue empties.
        this.closed = true;
        this.timer.cancel();
        synchronized (this.queue) {
            this.queue.notify();
        }
    }
}
