/*
 * Checks MilitaryChessCanvas's rules one at a time on a table canvas built by hand over a launched
 * MIDlet. Its Transport connects to a loopback ServerSocket that the test accepts, so everything
 * the client writes can be read back through fromClient. start runs once. Before each test, drain
 * discards what earlier tests left unread, and emptyBoard puts the shared canvas into phase 5 with
 * no own pieces on the board. Tests then place pieces, act through selectCell, handleTap,
 * applyMoveResult or handleMessage, and judge the result from canvas fields or from the code
 * nextSent returns.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.TableHarness.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on, on a table screen whose connection ends at a socket of the test.
 */
class CanvasRulesTest {
    /**
     * Shared by every test; each test starts only from what emptyBoard leaves, never from another
     * test's state.
     */
    static MilitaryChessCanvas canvas;
    static GameContext context;
    static Socket peer;
    static DataInputStream fromClient;
    /**
     * The last message nextSent read; its first eight bytes stay zero and tests read the body at
     * fixed offsets.
     */
    static byte[] sent;

    @BeforeAll
    static void start() throws Exception {
        // The wait's label expects a refused connection on port 7399; the launch is there so that
        // Util.app exists for the hand-built canvas below.
        launch(7399, "rules");
        waitFor("lobby after a refused connection", () -> "\u6e38\u620f\u5927\u5385".equals(title()));
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        context = new GameContext();
        canvas = new MilitaryChessCanvas(Util.app, context);
        // The context is the Transport's listener, so its canvas is set before the Transport is
        // made.
        context.canvas = canvas;
        context.network = new Transport("127.0.0.1:" + server.getLocalPort(), context);
        // Blocks until the client's Transport has connected; from here peer is the client's only
        // counterpart, and these tests never write to it.
        peer = server.accept();
        fromClient = new DataInputStream(peer.getInputStream());
    }

    @BeforeEach
    void drain() throws Exception {
        // Reads with a 50 ms timeout until one read times out, so messages left by the previous
        // test can't pass for this test's.
        while (nextSent(50) != 0) {
            sent = null;
        }
        emptyBoard();
    }

    static void emptyBoard() {
        canvas.resetBoard();
        canvas.players[0].seat = 0;
        // Phase 5 is the phase in which TableJobsTest waits for alice's turn.
        canvas.gamePhase = 5;
        context.isObserver = false;
        for (int i = 0; i < 25; i++) {
            canvas.piecePositions[i][0] = -1;
            canvas.piecePositions[i][1] = -1;
        }
    }

    /** The code of the next message the client wrote, keep-alives aside, or 0 when none comes in time. */
    static int nextSent(int millis) throws Exception {
        // The timeout covers each read; a keep-alive makes the recursive call set it again, so the
        // whole wait can run past millis.
        peer.setSoTimeout(millis);
        try {
            int code = fromClient.readInt();
            int length = fromClient.readInt();
            // The header length comes from Message.headerSize(code), which is 12 for the negative
            // code in wireFramingBothWays and 8 otherwise; code and length are not stored, so
            // sent[0..7] stays zero.
            sent = new byte[Message.headerSize(code) + length];
            fromClient.readFully(sent, 8, sent.length - 8);
            // Keep-alives are replaced by the next message, so callers never see
            // Transport.KEEP_ALIVE.
            return code == Transport.KEEP_ALIVE ? nextSent(millis) : code;
        } catch (SocketTimeoutException e) {
            // 0 means nothing came in time; drain loops until it gets this.
            return 0;
        }
    }

    static int nextSent() throws Exception {
        return nextSent(400);
    }

    /**
     * Slots index pieceTypes and piecePositions in step, so one slot number sets both the type and
     * the cell.
     */
    static void place(int slot, int type, int x, int y) {
        canvas.pieceTypes[slot] = type;
        canvas.piecePositions[slot][0] = x;
        canvas.piecePositions[slot][1] = y;
    }

    /**
     * The tests give other zones' pieces type -1; moveResultCodes later sees a reveal write a real
     * type over one.
     */
    static void placeOther(int zone, int slot, int type, int x, int y) {
        canvas.zoneTypes[zone][slot] = type;
        canvas.zonePositions[zone][slot][0] = x;
        canvas.zonePositions[zone][slot][1] = y;
    }

    /** Selects the own piece at from and taps to; tells whether a move went out. */
    static boolean move(int fx, int fy, int tx, int ty) throws Exception {
        // The tap goes to handleTap with cursorPos already on the target. A false answer means no
        // 180229 arrived within nextSent's 400 ms, so every refused move costs that wait.
        canvas.selectCell(fx, fy);
        canvas.cursorPos[0] = tx;
        canvas.cursorPos[1] = ty;
        canvas.handleTap(tx, ty);
        return nextSent() == 180229;
    }

    @Test
    void checkSetupValidAtItsEdges() {
        // Each case is {slot, type, mineCount, expected}. With mineCount 3, a mine (11) passes in
        // slot 9 at (10, 15) but gives 1 in slot 10 at (6, 14). With mineCount 5, it passes in
        // slot 12 at (10, 14) but gives 2 in slot 13 at (6, 13). A bomb (10) passes in slot 19 at
        // (10, 12) but gives 3 in slot 20 on row 11. A flag (9) passes in slot 3 at (9, 16) but
        // gives 4 in slot 2 at (8, 16).
        int[] valid = TableJobsTest.LAYOUT;
        int[][] cases = {{9, 11, 3, 0}, {10, 11, 3, 1}, {12, 11, 5, 0}, {13, 11, 5, 2}, {19, 10, 3, 0}, {20, 10, 3, 3}, {3, 9, 3, 0}, {2, 9, 3, 4}};
        for (int[] c : cases) {
            // The full LAYOUT is copied for each case, so a change made by one case can't carry
            // into the next.
            System.arraycopy(valid, 0, canvas.pieceTypes, 0, 25);
            canvas.pieceTypes[c[0]] = c[1];
            canvas.mineCount = c[2];
            assertEquals(c[3], canvas.checkSetupValid(), "slot " + c[0]);
        }
    }

    @Test
    void arrangeHandPlacesMinesBombsAndFlags() {
        // Both hands put mines on rows 11 and 12. few holds three mines, one bomb and one 9; many
        // holds seven mines, two bombs and two 9s.
        int[] few = {0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 11, 11, 11, 10, 9};
        int[] many = {0, 1, 2, 3, 4, 5, 6, 7, 8, 0, 1, 2, 10, 10, 9, 9, 0, 0, 11, 11, 11, 11, 11, 11, 11};
        for (int[] hand : new int[][]{few, many}) {
            System.arraycopy(hand, 0, canvas.pieceTypes, 0, 25);
            // arrangeHand must turn either hand into a layout checkSetupValid accepts, with the 9
            // in slot 1 at (7, 16).
            canvas.arrangeHand();
            assertEquals(0, canvas.checkSetupValid());
            assertEquals(9, canvas.pieceTypes[1]);
        }
        // These checks see only the last hand, many: its seven mines fill slots 0, 2, 4, 6, 8, 10
        // and 11, reaching row 14, and mineCount becomes 7 to match.
        for (int slot : new int[]{0, 2, 4, 6, 8, 10, 11}) {
            assertEquals(11, canvas.pieceTypes[slot]);
        }
        assertEquals(7, canvas.mineCount);
        assertTrue(canvas.pieceTypes[13] == 10 || canvas.pieceTypes[17] == 10);
    }

    @Test
    void railwayCrossesTheGapUnlessBlocked() throws Exception {
        // On an empty board, slot 24's type 6 piece runs up column 10 from (10, 11) to (10, 6).
        place(24, 6, 10, 11);
        assertTrue(move(10, 11, 10, 6));
        // One piece of another zone at (10, 8), between the two ends, is enough to stop the same
        // run.
        placeOther(0, 0, -1, 10, 8);
        assertFalse(move(10, 11, 10, 6));
    }

    @Test
    void cornersAndTheEngineersWalk() throws Exception {
        // Type 5 turns from (6, 11) round to (3, 10) but can't reach (5, 6); type 0 on the same
        // cell can.
        place(20, 5, 6, 11);
        assertTrue(move(6, 11, 3, 10));
        assertFalse(move(6, 11, 5, 6));
        place(20, 0, 6, 11);
        assertTrue(move(6, 11, 5, 6));
        // Own pieces on (7, 11) and (6, 12) and others' pieces on (5, 10) and (6, 10) hem in (6,
        // 11), so even type 0 gets nowhere.
        place(21, 2, 7, 11);
        place(17, 2, 6, 12);
        placeOther(0, 0, -1, 5, 10);
        placeOther(0, 1, -1, 6, 10);
        assertFalse(move(6, 11, 5, 6));
    }

    @Test
    void roadStepsOnlyOneCell() throws Exception {
        // From (8, 12) the diagonal (7, 13) is refused and the straight step to (8, 13) is
        // allowed.
        place(18, 3, 8, 12);
        assertFalse(move(8, 12, 7, 13));
        assertTrue(move(8, 12, 8, 13));
        // (7, 16) is the cell where arrangeHand puts the flag, a headquarters by BOB's comment; a
        // piece there can't step to (7, 15).
        place(1, 4, 7, 16);
        assertFalse(move(7, 16, 7, 15));
    }

    @Test
    void seatsMapBothWays() {
        // With own seat 2, seat 1 is offset 3 and zone 2; the loop checks that seatOfZone undoes
        // zoneOfSeat for the three other seats.
        canvas.players[0].seat = 2;
        assertEquals(3, canvas.seatOffset(1));
        assertEquals(2, canvas.zoneOfSeat(1));
        for (int seat : new int[]{0, 1, 3}) {
            assertEquals(seat, canvas.seatOfZone(canvas.zoneOfSeat(seat)));
        }
        int[] cell = {7, 16};
        // One step from seat 2 to seat 3 turns (x, y) into (16 − y, x), the quarter turn RawClient
        // uses, so (7, 16) becomes (0, 7).
        canvas.rotateToSeat(cell, 2, 3);
        assertArrayEquals(new int[]{0, 7}, cell);
        canvas.rotateToSeat(cell, 3, 2);
        assertArrayEquals(new int[]{7, 16}, cell);
        canvas.rotateToSeat(cell, 0, 3);
        canvas.rotateToSeat(cell, 3, 0);
        assertArrayEquals(new int[]{7, 16}, cell);
    }

    @Test
    void tickCarriesPartSecondsAndExpiresTheTurn() throws Exception {
        // The turn is two seconds long, with ticks at 0, 700, 1500 and 2000 ms after t.
        canvas.turnTime = 2;
        canvas.resetTimer();
        canvas.timerActive = true;
        canvas.blinkOn = true;
        long t = System.currentTimeMillis();
        canvas.onTick(t);
        // 700 ms is under a second, so blinkOn holds; by 1500 ms the carried part seconds add up
        // past one second and it flips.
        canvas.onTick(t + 700);
        assertTrue(canvas.blinkOn);
        canvas.onTick(t + 1500);
        assertFalse(canvas.blinkOn);
        // At 2000 ms the turn runs out. The client sends a SERVER message whose int at offset 12,
        // where awaitSub reads the sub code, is 64, and then it stops its timer.
        canvas.onTick(t + 2000);
        assertEquals(TableHarness.SERVER, nextSent());
        assertEquals(64, RawClient.getInt(sent, 12));
        assertFalse(canvas.timerActive);
        emptyBoard();
        // An observer's expired timer sends nothing, even 6 s on.
        context.isObserver = true;
        canvas.resetTimer();
        canvas.timerActive = true;
        canvas.onTick(t + 3000);
        canvas.onTick(t + 6000);
        assertEquals(0, nextSent());
    }

    @Test
    void measureTextWrapsAndKeepsBracketsTogether() {
        canvas.promptText = "x";
        int[] size = new int[2];
        // Given 150, the one-character text fits on a single line of lineHeight.
        canvas.measureText(150, size);
        assertArrayEquals(new int[]{38, canvas.lineHeight}, size);
        // The bracketed name starts just before the edge, whatever widths the machine's font gives.
        String text = "";
        while (Fonts.font.stringWidth(text + "\uff3b\u540d") < canvas.wrapWidth) text += "\u4e00";
        // The filler grows until the opening bracket and the first name character would reach
        // wrapWidth, so a plain break would fall inside the brackets.
        canvas.promptText = text + "\uff3b\u540d\u5b57\u540d\u5b57\uff3d\u4e00\u4e8c";
        // measureText gets the whole text's width, which is more than wrapWidth, so it has to
        // wrap; the width it reports comes out as wrapWidth / 4.
        canvas.measureText(Fonts.font.stringWidth(canvas.promptText), size);
        assertEquals(canvas.wrapWidth / 4, size[0]);
        assertTrue(size[1] > canvas.lineHeight);
        int bracket = canvas.promptText.indexOf('\uff3b');
        boolean split = false;
        // Entry 0 is skipped, and the scan stops at the first 0 or after 20 entries. No break may
        // fall after the opening bracket and at or before the closing one.
        for (int i = 1; i < 20 && canvas.lineBreaks[i] != 0; i++) {
            split |= canvas.lineBreaks[i] > bracket && canvas.lineBreaks[i] <= canvas.promptText.indexOf('\uff3d');
        }
        assertFalse(split);
        // The entry at index size[1] / lineHeight, one past the last line, is the text's end.
        assertEquals(canvas.promptText.length(), canvas.lineBreaks[size[1] / canvas.lineHeight]);
    }

    @Test
    void hitTestsAtTheirEdges() {
        // Cells are 14 px from an origin at (2, 20), as tapCell uses. x 1 lies left of the board,
        // and (20, 30) falls in cell (1, 0), which isn't a board cell.
        assertFalse(canvas.hitTestBoard(1, 120));
        assertFalse(canvas.hitTestBoard(20, 30));
        // (100, 250) gives ((100 − 2) / 14, (250 − 20) / 14) = (7, 16) and moves the cursor there;
        // x 2 already falls in column 0.
        assertTrue(canvas.hitTestBoard(100, 250));
        assertArrayEquals(new int[]{7, 16}, canvas.cursorPos);
        assertTrue(canvas.hitTestBoard(2, 120));
        assertEquals(0, canvas.cursorPos[0]);
        // Button 0's box sits at (105, 200) and button 2's at (160, 200). The taps show that a box
        // is hit only for left < x < left + 30 and y < top + 16.
        canvas.buttonHitBoxes[0] = 105;
        canvas.buttonHitBoxes[1] = 200;
        canvas.buttonHitBoxes[2] = 160;
        canvas.buttonHitBoxes[3] = 200;
        canvas.promptHasButtons = false;
        assertEquals(-1, canvas.hitTestButton(105, 208));
        assertEquals(0, canvas.hitTestButton(106, 201));
        assertEquals(-1, canvas.hitTestButton(135, 201));
        assertEquals(-1, canvas.hitTestButton(120, 216));
        // With promptHasButtons set, the box at index 2 answers; x 140 lies between the two boxes.
        canvas.promptHasButtons = true;
        assertEquals(2, canvas.hitTestButton(161, 215));
        assertEquals(-1, canvas.hitTestButton(140, 208));
    }

    @Test
    void moveResultCodes() {
        // Rows are {result, mover survives, defender survives}: -1 loses the mover, 0 loses both,
        // 1 loses the defender and 7 loses neither. A removed own piece has type -2.
        int[][] expected = {{-1, 0, 1}, {0, 0, 0}, {1, 1, 0}, {7, 1, 1}};
        for (int[] e : expected) {
            emptyBoard();
            place(20, 5, 6, 11);
            placeOther(0, 0, -1, 5, 10);
            // Here cursorPos holds the mover's cell (6, 11) and selectedPos the target (5, 10).
            canvas.cursorPos[0] = 6;
            canvas.cursorPos[1] = 11;
            canvas.selectedPos[0] = 5;
            canvas.selectedPos[1] = 10;
            canvas.applyMoveResult(e[0]);
            assertEquals(e[1] == 1, canvas.pieceTypes[20] > -2, "mover after " + e[0]);
            assertEquals(e[2] == 1, canvas.findPieceOnMap(5, 10) > -1, "defender after " + e[0]);
        }
        // The loop ends on code 7, and the mover is still on column 6.
        assertEquals(6, canvas.piecePositions[20][0]);
        emptyBoard();
        place(20, 5, 6, 11);
        canvas.cursorPos[0] = 6;
        canvas.cursorPos[1] = 11;
        canvas.selectedPos[0] = 6;
        canvas.selectedPos[1] = 10;
        // Code 3 toward the empty (6, 10) moves the piece there, so its y becomes 10.
        canvas.applyMoveResult(3);
        assertEquals(10, canvas.piecePositions[20][1]);
        // A reveal names its own cell, which need not be the last move's destination.
        placeOther(0, 0, -1, 5, 10);
        placeOther(0, 1, -1, 6, 10);
        // The cell is turned with rotateToSeat(cell, 3, 0) and written y first, at 16, then x at
        // 18. The last move's target was (6, 10), yet only the piece on (5, 10) takes type 7.
        int[] cell = {5, 10};
        canvas.rotateToSeat(cell, 3, 0);
        Message reveal = new Message(20);
        reveal.putInt(8, 0x37000000);
        reveal.putInt(12, 8);
        reveal.putShort(16, (short) cell[1]);
        reveal.putShort(18, (short) cell[0]);
        // Sent as a SERVER message with sub code 8 at offset 12.
        canvas.handleMessage(0x8002C001, reveal);
        assertEquals(7, canvas.zoneTypes[0][0]);
        assertEquals(-1, canvas.zoneTypes[0][1]);
    }

    /** An outcome that arrives after the way to the lobby closed the connection raises no hand. */
    @Test
    void outcomeAfterTheConnectionClosed() {
        // gone is never given a network while autoReady is on, so this outcome reaches the
        // auto-ready path with no Transport, and handleMessage must still return true.
        GameContext gone = new GameContext();
        gone.canvas = new MilitaryChessCanvas(Util.app, gone);
        gone.roomInfo = new Message(128);
        // Util.settings is shared by all tests, so autoReady is switched off again in finally,
        // even when the assertion fails.
        Util.settings.autoReady = true;
        Message outcome = new Message(20);
        // Sub code 10 at offset 12 and 1 at offset 16.
        outcome.putInt(12, 10);
        outcome.putInt(16, 1);
        try {
            assertTrue(gone.handleMessage(0x8002C001, outcome));
        } finally {
            Util.settings.autoReady = false;
        }
    }

    @Test
    void wireFramingBothWays() throws Exception {
        // got is filled from handleMessage and polled by the wait below; the listener's other
        // callbacks do nothing.
        List<Message> got = new ArrayList<>();
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Transport transport = new Transport("127.0.0.1:" + server.getLocalPort(), new NetworkListener() {
            public boolean handleMessage(int code, Message message) {
                got.add(message);
                return true;
            }

            public void onConnectionLost() {
            }

            public void showNetworkError(int code, long elapsed) {
            }

            public void showMessage(int code, String text) {
            }

            public void onTick(long now) {
            }
        });
        Socket socket = server.accept();
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // First frame: a negative code takes a 12-byte header, so after code and length 8 comes a
        // third header int, then 8 body bytes: int 64, short 3 and short 4. The Message holds all
        // 20 bytes.
        out.writeInt(0x8002C001);
        out.writeInt(8);
        out.writeInt(0x31320000);
        out.writeInt(64);
        out.writeShort(3);
        out.writeShort(4);
        // Second frame: the positive code 554 takes an 8-byte header and 24 body bytes, "bob"
        // zero-padded to 20 bytes at offset 8 and an int 1 at 28.
        out.writeInt(554);
        out.writeInt(24);
        out.write("bob".getBytes());
        out.write(new byte[17]);
        out.writeInt(1);
        waitFor("two messages", () -> got.size() == 2);
        assertEquals(20, got.get(0).data.length);
        // The third header int comes back as a string through Util.readString; offset 18 holds the
        // second body short.
        assertEquals("12", Util.readString(got.get(0).getInt(8)));
        assertEquals(4, got.get(0).getShort(18));
        // getString reads the 20-byte field and leaves out the zero padding.
        assertEquals("bob", got.get(1).getString(8, 20));
        assertEquals(1, got.get(1).getInt(28));
        // An outgoing Message holds its own 12-byte header: code at 0, body length 4 at 4 and the
        // body int 2 at 12.
        Message message = new Message(16);
        message.putInt(0, 0x8002C009);
        message.putInt(4, 4);
        message.putInt(12, 2);
        transport.send(message, -1);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        assertEquals(0x8002C009, in.readInt());
        assertEquals(4, in.readInt());
        in.readInt();
        assertEquals(2, in.readInt());
        // The send queue must be written out before close.
        waitFor("queue written", () -> Transport.pendingBytes() == 0);
        transport.close();
        // loadFrames must throw on this six-byte input.
        assertThrows(Exception.class, () -> Util.loadFrames(new java.io.ByteArrayInputStream(new byte[]{0, 1, 0, 0, 0, 9})));
    }
}
