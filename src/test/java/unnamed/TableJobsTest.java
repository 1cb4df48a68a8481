/*
 * Plays one table through its whole life as ordered tests that share the static canvas, bob and
 * bobInCamp. Each test starts exactly where the previous one stopped, so one failure stalls those
 * after it. alice is the MIDlet on seat 0, bob a RawClient on seat 1, and the other two seats
 * belong to the server process, started for two client seats. Most steps act on the canvas and
 * wait for the answer to show in canvas fields, while bob answers on the wire or waits for the
 * message that lets him act.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.TableHarness.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The game's jobs in the order a table plays them: the client (alice, seat 0) against a wire peer
 * (bob, seat 1) and two stand-ins of the server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TableJobsTest {
    static final int PORT = 7311;
    /** Valid, without a flag: the one commander in front at (6, 11), mines at the back, bombs in 13 and 14. */
    static final int[] LAYOUT = {11, 5, 11, 5, 11, 4, 4, 3, 3, 2, 2, 2, 1, 10, 10, 1, 1, 0, 0, 1, 8, 0, 7, 6, 6};
    /** bob's flag in a headquarters and his commander in slot 24, on alice's (5, 10). */
    static final int[] BOB = {2, 9, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 8};
    static MilitaryChessCanvas canvas;
    static RawClient bob;
    /**
     * Where bob's moving piece stands, in his own orientation: false at (8, 12), true at the camp
     * (7, 12).
     */
    static boolean bobInCamp;

    @BeforeAll
    static void start() throws Exception {
        startServer(PORT, 2);
        canvas = startClient(PORT, "alice");
    }

    @AfterAll
    static void stop() throws Exception {
        stopServer();
    }

    /** bob moves between a post and a camp; the stand-ins pass and the turn comes back to alice. */
    static void bobMoves() throws Exception {
        int moves = canvas.moveCount;
        // Sub code 2 for seat 1 comes before bob moves.
        bob.awaitSub(2, 1);
        if (bobInCamp) {
            bob.move(1, 7, 12, 8, 12);
        } else {
            bob.move(1, 8, 12, 7, 12);
        }
        bobInCamp = !bobInCamp;
        // moveCount must rise by exactly one and the turn must come back; an extra move or a lost
        // turn shows up as a timeout.
        waitFor("alice's turn", () -> canvas.moveCount == moves + 1 && canvas.canMove);
    }

    static void deploy() {
        System.arraycopy(LAYOUT, 0, canvas.pieceTypes, 0, 25);
        // mineCount 3 with LAYOUT's three back-row mines is a combination
        // checkSetupValidAtItsEdges shows passing.
        canvas.mineCount = 3;
        tapButton(canvas, canvas.commandButtons[1]);
    }

    @Test
    @Order(1)
    void startShowsTheTable() throws Exception {
        // The MIDlet was launched as alice; with the table still empty, her first command button
        // is already on.
        assertEquals("alice", canvas.players[0].name);
        assertTrue(canvas.promptText.startsWith("\u563f,\u6307\u6325\u5b98"));
        assertTrue(canvas.commandButtons[0].enabled);
        bob = new RawClient(PORT, "bob");
        // ROOM_INFO confirms bob's join before alice's side is checked for him.
        bob.await(GameContext.ROOM_INFO);
        waitFor("bob seated", () -> "bob".equals(canvas.players[1].name) && canvas.promptActive);
    }

    @Test
    @Order(2)
    void readyReachesTheServer() throws Exception {
        // The first tap dismisses the prompt raised by bob's arrival, then ready is pressed;
        // status 2 comes back and the button turns off.
        tapPrompt(canvas, 0);
        tapButton(canvas, canvas.commandButtons[0]);
        waitFor("ready echo", () -> canvas.players[0].status == 2);
        assertFalse(canvas.commandButtons[0].enabled);
        // bob's 522 with six ints takes the table into phase 1.
        bob.send(522, 0, 0, 0, 0, 0, 1);
        waitFor("colour phase", () -> canvas.gamePhase == 1);
    }

    @Test
    @Order(3)
    void colourChoiceBringsTheHand() throws Exception {
        waitFor("colour picker", () -> canvas.pickingColor && canvas.promptActive);
        // A tap at x 104 (71 + 28 + 5) picks colour 1; OK then brings the hand in phase 3.
        tap(canvas, 71 + 28 + 5, 145);
        assertEquals(1, canvas.pickedColor);
        tapPrompt(canvas, 0);
        waitFor("hand", () -> canvas.gamePhase == 3 && canvas.commandButtons[1].enabled);
        assertEquals(1, canvas.sideColors[0]);
        for (int type : canvas.pieceTypes) {
            assertTrue(type >= 0 && type <= 11);
        }
        // bob answers sub 1 for seat 1 with 180226 and waits for 0x8002C002 before the next step.
        bob.awaitSub(1, 1);
        bob.send(180226, 1, 0);
        bob.await(0x8002C002);
    }

    @Test
    @Order(4)
    void redealBringsANewHand() {
        // Phase 2 is forced before menu item 2 is chosen; the new hand shows as phase 3 again.
        canvas.gamePhase = 2;
        canvas.onMenuItemSelected(canvas.commandButtons[2], 2);
        waitFor("new hand", () -> canvas.gamePhase == 3 && canvas.commandButtons[1].enabled);
    }

    @Test
    @Order(5)
    void tapsSwapTwoSlots() {
        int a = canvas.pieceTypes[5];
        int b = canvas.pieceTypes[9];
        // Cells (6, 15) and (10, 15) are HOME slots 5 and 9.
        tapCell(canvas, 6, 15);
        tapCell(canvas, 10, 15);
        assertEquals(b, canvas.pieceTypes[5]);
        assertEquals(a, canvas.pieceTypes[9]);
    }

    @Test
    @Order(6)
    void deployShowsEachLayoutErrorThenStartsPlay() throws Exception {
        String[] texts = {"\u5730\u96f7\u53ea\u80fd\u653e\u5728\u540e2\u6392\u3002", "\u5730\u96f7\u53ea\u80fd\u653e\u5728\u540e3\u6392\u3002", "\u70b8\u5f39\u4e0d\u80fd\u653e\u5728\u7b2c1\u6392\u3002", "\u519b\u65d7\u5fc5\u987b\u653e\u5728\u5927\u672c\u8425\u5185\u3002"};
        // Each row is {slot, type, mineCount}, one per checkSetupValid error 1 to 4, and every
        // prompt text starts with the same fixed prefix. After OK the phase stays 3, so the hand
        // can still change.
        int[][] faults = {{10, 11, 3}, {13, 11, 6}, {20, 10, 3}, {0, 9, 3}};
        for (int i = 0; i < 4; i++) {
            System.arraycopy(LAYOUT, 0, canvas.pieceTypes, 0, 25);
            canvas.pieceTypes[faults[i][0]] = faults[i][1];
            canvas.mineCount = faults[i][2];
            tapButton(canvas, canvas.commandButtons[1]);
            assertEquals("\u5e03\u9635\u9519\u8bef" + texts[i], canvas.promptText);
            tapPrompt(canvas, 0);
            assertEquals(3, canvas.gamePhase);
        }
        deploy();
        waitFor("own layout", () -> canvas.gamePhase == 4);
        // alice deploys first and waits in phase 4; bob's layout then starts play with alice to
        // move, and slot 20 still holds the commander.
        bob.layout(1, BOB);
        waitFor("alice's turn", () -> canvas.gamePhase == 5 && canvas.currentSeat == 0 && canvas.canMove);
        assertEquals(8, canvas.pieceTypes[20]);
    }

    @Test
    @Order(7)
    void roadMoveIntoACamp() throws Exception {
        // Slot 18 moves from (8, 12) to the empty camp (7, 12).
        tapCell(canvas, 8, 12);
        tapCell(canvas, 7, 12);
        waitFor("moved", () -> canvas.findBoardIndex(7, 12) == 18);
        bobMoves();
        // bob's step to his (7, 12) shows for alice at (4, 7) after the wire's turns, and
        // findPieceOnMap gives it an index above 99.
        assertTrue(canvas.findPieceOnMap(4, 7) > 99);
    }

    @Test
    @Order(8)
    void railwayMoveCrossesTheMiddle() throws Exception {
        // Slot 24 runs from (10, 11) to (10, 6), across the middle.
        tapCell(canvas, 10, 11);
        tapCell(canvas, 10, 6);
        waitFor("moved", () -> canvas.findBoardIndex(10, 6) == 24);
        bobMoves();
    }

    @Test
    @Order(9)
    void lostCommanderAsksForAHeadquarters() throws Exception {
        // alice's commander at (6, 11) meets bob's commander on (5, 10); both go, and the own slot
        // becomes -2.
        tapCell(canvas, 6, 11);
        tapCell(canvas, 5, 10);
        waitFor("both gone", () -> canvas.pieceTypes[20] == -2 && canvas.findPieceOnMap(5, 10) == -1);
        // headquartersSide starts at 1 and tapping (9, 16) makes it 2; after OK the flag stands at
        // (9, 16).
        waitFor("choice prompt", () -> canvas.headquartersSide == 1 && canvas.promptActive);
        tapCell(canvas, 9, 16);
        assertEquals(2, canvas.headquartersSide);
        tapPrompt(canvas, 0);
        waitFor("flag raised", () -> canvas.flagPositions[0][0] == 9 && canvas.flagPositions[0][1] == 16);
        bobMoves();
    }

    @Test
    @Order(10)
    void turnTimeoutReportsADelay() throws Exception {
        long now = System.currentTimeMillis();
        // The second tick comes 31 s after the first, enough to run out alice's turn; the notice
        // that follows starts with [alice].
        canvas.onTick(now);
        canvas.onTick(now + 31000);
        waitFor("delay notice", () -> canvas.promptActive && canvas.promptText.startsWith("[alice]") && canvas.promptText.contains("\u7b2c1\u6b21"));
        tapPrompt(canvas, 0);
        bobMoves();
    }

    @Test
    @Order(11)
    void drawOfferRefusedThenAgreed() throws Exception {
        // commandButtons[3] offers a draw and the prompt confirms it; bob gets 180233 and refuses
        // with 0x8002C009, whose 0 fills the header int and whose 1 lands at offset 12.
        tapButton(canvas, canvas.commandButtons[3]);
        tapPrompt(canvas, 0);
        bob.await(180233);
        bob.send(0x8002C009, 0, 1);
        waitFor("refusal", () -> canvas.promptActive && canvas.promptText.equals("[bob]\u62d2\u7edd\u548c\u68cb\u3002"));
        tapPrompt(canvas, 0);
        // bob then offers a draw himself; alice's prompt sets pendingAction 2, and her OK ends the
        // game in phase 0.
        bob.send(180233, 1);
        waitFor("request", () -> canvas.promptActive && canvas.pendingAction == 2);
        tapPrompt(canvas, 0);
        waitFor("draw", () -> canvas.promptText.startsWith("\u548c\u68cb\u8bf7\u6c42\u5df2\u901a\u8fc7") && canvas.gamePhase == 0);
    }

    @Test
    @Order(12)
    void playerLostAndBack() throws Exception {
        // The agreeing tap can close the outcome prompt that the server's answer opens while the tap
        // runs; a player taps the prompt only when it shows.
        if (canvas.promptActive) tapPrompt(canvas, 0);
        // alice readies again, and bob readies, answers the colour step and lays out before alice
        // has picked her colour.
        tapButton(canvas, canvas.commandButtons[0]);
        bob.send(522, 0, 0, 0, 0, 0, 1);
        bob.awaitSub(1, 1);
        bob.send(180226, 1, 0);
        bob.await(0x8002C002);
        bob.layout(1, BOB);
        waitFor("colour picker", () -> canvas.pickingColor && canvas.promptActive);
        tapPrompt(canvas, 0);
        waitFor("hand", () -> canvas.gamePhase == 3 && canvas.commandButtons[1].enabled);
        deploy();
        // Once bob's turn message arrives his socket is dropped, and his status goes to 4. A new
        // RawClient rejoins, sub 48 arrives for seats 1 and 0, and the status goes back to 1.
        bob.awaitSub(2, 1);
        bob.close();
        waitFor("lost", () -> canvas.players[1].status == 4);
        bob = new RawClient(PORT, "bob");
        bob.awaitSub(48, 1);
        bob.awaitSub(48, 0);
        waitFor("back", () -> canvas.players[1].status == 1);
        int moves = canvas.moveCount;
        // bob's first move after rejoining takes his piece to the camp, so bobInCamp is set for
        // the next bobMoves.
        bob.move(1, 8, 12, 7, 12);
        bobInCamp = true;
        waitFor("bob's move, then alice's turn", () -> canvas.moveCount == moves + 1 && canvas.canMove);
    }

    @Test
    @Order(13)
    void surrenderEndsTheGameWithScores() throws Exception {
        // bob's 180231 comes up on alice's side as a prompt of fixed text.
        bob.send(180231, 1);
        waitFor("bob's surrender", () -> canvas.promptActive && canvas.promptText.equals("[bob]\u6295\u964d\u8ba4\u8f93\u3002"));
        tapPrompt(canvas, 0);
        // The hand goes up by itself as this game ends (autoReadyPickerBringsTheNextHand).
        Util.settings.autoReady = true;
        // alice's menu item 4, once confirmed, ends the game.
        canvas.onMenuItemSelected(canvas.commandButtons[4], 4);
        tapPrompt(canvas, 0);
        waitFor("outcome", () -> canvas.gamePhase == 0 && canvas.promptText.equals("\u5bf9\u65b9\u83b7\u5f97\u6700\u7ec8\u80dc\u5229!"));
        // alice's score and rank end at -10, while players[3]'s rank is 10.
        waitFor("scores", () -> canvas.gameContext.players[0].score == -10 && canvas.players[0].rank == -10);
        assertEquals(10, canvas.players[3].rank);
    }

    /** With auto-ready on, the next game's colour picker replaces the outcome prompt; its OK sends the colour. */
    @Test
    @Order(14)
    void autoReadyPickerBringsTheNextHand() throws Exception {
        // No ready tap happens here; status 2 comes from autoReady alone.
        waitFor("hand raised by itself", () -> canvas.players[0].status == 2);
        bob.send(522, 0, 0, 0, 0, 0, 1);
        bob.awaitSub(1, 1);
        bob.send(180226, 1, 0);
        waitFor("colour picker", () -> canvas.pickingColor && canvas.promptActive);
        tapPrompt(canvas, 0);
        waitFor("hand", () -> canvas.gamePhase == 3 && canvas.commandButtons[1].enabled);
    }
}
