/*
 * Shared fixtures for the table tests. startServer runs stubs/TableServer.java as a separate Java
 * process and waits until its port accepts connections. launch starts the MIDlet headless in
 * MicroEmulator on a 240×320 device, and the other helpers observe its current screen or drive it
 * with commands and taps. waitFor polls, because screens and messages change on their own
 * schedule. RawClient plays a seat by writing frames by hand: a reader thread collects every
 * frame, and await works through them with a moving mark.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.microemu.app.Headless;

/**
 * Test helper: the server stand-in as a process, the MIDlet headless in MicroEmulator, and a
 * plain wire peer that plays another seat.
 */
final class TableHarness {
    /**
     * Negative as an int, so frames with this code carry a 12-byte header; awaitSub expects the
     * sub code at offset 12 and a seat at 16.
     */
    static final int SERVER = 0x8002C001;
    /**
     * The 25 home cells in slot order, from row 16 forward to row 11, as the bottom seat sees
     * them. (7, 14), (9, 14), (8, 13), (7, 12) and (9, 12) are left out; TableJobsTest calls (7,
     * 12) a camp.
     */
    static final int[][] HOME = {{6, 16}, {7, 16}, {8, 16}, {9, 16}, {10, 16}, {6, 15}, {7, 15}, {8, 15}, {9, 15}, {10, 15}, {6, 14}, {8, 14}, {10, 14}, {6, 13}, {7, 13}, {9, 13}, {10, 13}, {6, 12}, {8, 12}, {10, 12}, {6, 11}, {7, 11}, {8, 11}, {9, 11}, {10, 11}};
    static Process server;

    static void startServer(int port, int clientSeats) throws Exception {
        // The server source runs on the current JVM's java launcher, with the port and the number
        // of client seats as arguments; output is appended to target/table-server.log, so runs
        // pile up there.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TableServer.java", "" + port, "" + clientSeats).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new java.io.File("target/table-server.log"))).start();
        // The server counts as up once a plain connection to the port succeeds; the probe socket
        // is closed at once.
        waitFor("server up", () -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    static void stopServer() throws Exception {
        server.destroy();
        // Waiting for the exit lets a caller start a new server on the same port, as OnlookerTest
        // does.
        server.waitFor();
    }

    static MilitaryChessCanvas startClient(int port, String name) {
        launch(port, name);
        return table();
    }

    static void launch(int port, String name) {
        // The server address and player name are set as system properties before the MIDlet
        // starts.
        System.setProperty("chess.server", "127.0.0.1:" + port);
        System.setProperty("chess.name", name);
        Headless.main(new String[]{"--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader", "system", "unnamed.ChessMIDlet"});
    }

    static MilitaryChessCanvas table() {
        // Util.app is null until the MIDlet has started, so that is checked first.
        waitFor("table screen", () -> Util.app != null && Util.app.display.getCurrent() instanceof MilitaryChessCanvas && Util.app.display.getCurrent().isShown());
        return (MilitaryChessCanvas) Util.app.display.getCurrent();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Each wait polls every 30 ms and gives up after 20 s with an AssertionError naming what
        // it waited for.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Displayable current() {
        return Util.app.display.getCurrent();
    }

    static String title() {
        // null while no screen is current.
        return current() == null ? null : current().getTitle();
    }

    /** The whole text of the form on the screen. */
    static String formText() {
        // Only StringItem texts count; other items, and screens that aren't a Form, give empty
        // text.
        if (!(current() instanceof Form)) return "";
        Form form = (Form) current();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    /** Presses the command with this label on the screen shown, as a tap on its soft key does. */
    @SuppressWarnings("unchecked")
    static void press(String label) throws Exception {
        Displayable screen = current();
        // The command list and listener are reached by reflection through Displayable's declared
        // getCommands and getCommandListener. The first command whose label matches goes to the
        // listener on the calling thread.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Command command : (Vector<Command>) commands.invoke(screen)) {
            if (command.getLabel().equals(label)) {
                ((CommandListener) listener.invoke(screen)).commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen.getTitle());
    }

    static void tap(MilitaryChessCanvas canvas, int x, int y) {
        // Only a release is sent; all of the tests' taps are this one event.
        canvas.pointerReleased(x, y);
    }

    /** Taps the centre of board cell (x, y). */
    static void tapCell(MilitaryChessCanvas canvas, int x, int y) {
        // Cells are 14 px square from an origin at (2, 20), and adding 5 lands inside the cell:
        // (8, 12) becomes (119, 193).
        canvas.pointerReleased(x * 14 + 2 + 5, y * 14 + 20 + 5);
    }

    static void tapButton(MilitaryChessCanvas canvas, MenuButton button) {
        canvas.pointerReleased(button.getX() + button.getWidth() / 2, button.getY() + button.getHeight() / 2);
    }

    /**
     * Paints, then taps the prompt's button k (0 the left or single one, 2 the right one), after
     * the prompt's first countdown step at 25 ms, as a player's tap comes: a step still pending
     * from a tapped prompt can close the prompt that the server's answer opens.
     */
    static void tapPrompt(MilitaryChessCanvas canvas, int k) throws InterruptedException {
        waitFor("prompt", () -> canvas.promptActive);
        // The 100 ms sleep lets the 25 ms step pass. repaint and serviceRepaints run a paint
        // before buttonHitBoxes is read. Entries k and k + 1 are a box's left and top, and the tap
        // lands 15 right of and 8 below them.
        Thread.sleep(100);
        canvas.repaint();
        canvas.serviceRepaints();
        canvas.pointerReleased(canvas.buttonHitBoxes[k] + 15, canvas.buttonHitBoxes[k + 1] + 8);
    }

    /** Another seat's client speaking the wire directly. */
    static final class RawClient {
        final Socket socket;
        final DataOutputStream output;
        /**
         * Every frame read so far. It is guarded by its own monitor because the reader thread adds
         * to it while await scans it; mark is the index after the last message await returned.
         */
        final List<byte[]> received = new ArrayList<>();
        int mark;

        RawClient(int port, String name) throws Exception {
            this.socket = new Socket("127.0.0.1", port);
            this.output = new DataOutputStream(this.socket.getOutputStream());
            DataInputStream input = new DataInputStream(this.socket.getInputStream());
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        int code = input.readInt();
                        int length = input.readInt();
                        // The header is 12 bytes for negative codes and 8 otherwise. Only the code
                        // is written back, so bytes 4 to 7 stay zero, while a negative code's
                        // third header int is kept.
                        byte[] data = new byte[(code < 0 ? 12 : 8) + length];
                        input.readFully(data, 8, data.length - 8);
                        putInt(data, 0, code);
                        synchronized (this.received) {
                            this.received.add(data);
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            // Daemon so the reader never keeps the JVM alive; any read error, such as the socket
            // closing, ends its loop.
            reader.setDaemon(true);
            reader.start();
            // The join frame for code 257 has 8 header bytes and then a 20-byte zero-padded field
            // holding the UTF-8 name, which must fit in those 20 bytes.
            byte[] join = new byte[28];
            byte[] bytes = name.getBytes("UTF-8");
            System.arraycopy(bytes, 0, join, 8, bytes.length);
            this.sendRaw(257, join);
        }

        /**
         * Big-endian, the byte order DataInputStream and DataOutputStream use.
         */
        static void putInt(byte[] data, int off, int v) {
            data[off] = (byte) (v >> 24);
            data[off + 1] = (byte) (v >> 16);
            data[off + 2] = (byte) (v >> 8);
            data[off + 3] = (byte) v;
        }

        static int getInt(byte[] data, int off) {
            return (data[off] & 0xFF) << 24 | (data[off + 1] & 0xFF) << 16 | (data[off + 2] & 0xFF) << 8 | data[off + 3] & 0xFF;
        }

        /**
         * Code and length are filled in place, so data must leave room for the header. The length
         * leaves out 12 header bytes for negative codes and 8 otherwise, and a negative code's
         * third header int stays as the caller set it.
         */
        void sendRaw(int code, byte[] data) throws Exception {
            putInt(data, 0, code);
            putInt(data, 4, data.length - (code < 0 ? 12 : 8));
            this.output.write(data);
            this.output.flush();
        }

        /** Sends ints from offset 8 on. */
        void send(int code, int... ints) throws Exception {
            // With a negative code the first int lands in that third header int, so
            // send(0x8002C009, 0, 1) puts 0 at offset 8 and 1 at 12.
            byte[] data = new byte[8 + ints.length * 4];
            for (int i = 0; i < ints.length; i++) putInt(data, 8 + i * 4, ints[i]);
            this.sendRaw(code, data);
        }

        /** Waits for the next message after the last one awaited that matches. */
        byte[] await(String what, Predicate<byte[]> match) {
            // The scan starts at mark and moves it past the match, so each message is returned at
            // most once and any earlier unmatched ones are passed over for good. found is a
            // one-slot holder because the lambda can set only an array element.
            byte[][] found = new byte[1][];
            waitFor(what, () -> {
                synchronized (this.received) {
                    for (int i = this.mark; i < this.received.size(); i++) {
                        if (match.test(this.received.get(i))) {
                            found[0] = this.received.get(i);
                            this.mark = i + 1;
                            return true;
                        }
                    }
                    return false;
                }
            });
            return found[0];
        }

        byte[] await(int code) {
            return this.await("code " + code, m -> getInt(m, 0) == code);
        }

        byte[] awaitSub(int sub, int seat) {
            // A seat below 0 matches any seat.
            return this.await("sub " + sub, m -> getInt(m, 0) == SERVER && getInt(m, 12) == sub && (seat < 0 || getInt(m, 16) == seat));
        }

        /** Lays out the hand for seat 1 with the given types at the home slots. */
        void layout(int seat, int[] types) throws Exception {
            // The seat comes first, then type, x and y for each of the 25 slots.
            int[] ints = new int[1 + 75];
            ints[0] = seat;
            for (int i = 0; i < 25; i++) {
                int[] cell = {HOME[i][0], HOME[i][1]};
                // The loop applies (seat + 1) % 4 quarter turns of (x, y) → (16 − y, x). Seat 3
                // needs none, so cells go on the wire as seat 3 sees them. Seat 1 gets two, which
                // turn HOME[24] at (10, 11) into (6, 5).
                for (int q = 0; q < (seat - 3 + 4) % 4; q++) cell = new int[]{16 - cell[1], cell[0]};
                ints[1 + i * 3] = types[i];
                ints[2 + i * 3] = cell[0];
                ints[3 + i * 3] = cell[1];
            }
            this.send(180227, ints);
        }

        /** A move in the seat's own orientation. */
        void move(int seat, int fx, int fy, int tx, int ty) throws Exception {
            int[] from = {fx, fy};
            int[] to = {tx, ty};
            // Both ends turn as in layout: seat 1's (8, 12) → (7, 12) goes out as (8, 4) → (9, 4).
            for (int q = 0; q < (seat - 3 + 4) % 4; q++) {
                from = new int[]{16 - from[1], from[0]};
                to = new int[]{16 - to[1], to[0]};
            }
            this.send(180229, seat, from[0], from[1], to[0], to[1]);
        }

        void close() throws Exception {
            this.socket.close();
        }
    }
}
