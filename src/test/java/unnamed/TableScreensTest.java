/*
 * Drives the table client end to end against a server started on PORT with 2 as its seat argument.
 * alice is the client under test and bob is a raw wire peer, and both are kept in static fields
 * for the whole class. The methods run in @Order sequence and depend on each other. Each one ends
 * back on the table screen, and some read state left by an earlier one, such as the chat and
 * auto-ready choices made in the settings test. Screens are reached by tapping canvas points or
 * bar buttons, recognised by their title or form text, and left by pressing a command label.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.TableHarness.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The bottom bar and the screens it opens, with alice at seat 0 and a wire peer (bob) at seat 1.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TableScreensTest {
    static final int PORT = 7312;
    static MilitaryChessCanvas canvas;
    static RawClient bob;

    @BeforeAll
    static void start() throws Exception {
        startServer(PORT, 2);
        canvas = startClient(PORT, "alice");
        bob = new RawClient(PORT, "bob");
        // Both conditions must hold together, bob's name in seat 1 and an active prompt, so the
        // tapPrompt on the next line has a prompt to answer.
        waitFor("bob seated", () -> "bob".equals(canvas.players[1].name) && canvas.promptActive);
        tapPrompt(canvas, 0);
    }

    @AfterAll
    static void stop() throws Exception {
        stopServer();
    }

    static void openBar() {
        tap(canvas, 10, 310);
        assertTrue(canvas.menuBarShown);
    }

    static void backToTable() throws Exception {
        waitFor("table", () -> current() == canvas);
    }

    @Test
    @Order(1)
    void bottomBarOpensAndCloses() {
        // A tap at x 100 on the bar row does not open the bar, unlike the x 10 tap that openBar
        // uses.
        tap(canvas, 100, 310);
        assertFalse(canvas.menuBarShown);
        openBar();
        assertTrue(canvas.menuButtons[5].enabled);
        // Button 5 follows the bar: it is enabled while the bar is open and disabled again once
        // button 0 closes the bar.
        tapButton(canvas, canvas.menuButtons[0]);
        assertFalse(canvas.menuBarShown);
        assertFalse(canvas.menuButtons[5].enabled);
    }

    @Test
    @Order(2)
    void helpShowsTheRulesAndReturns() throws Exception {
        openBar();
        tapButton(canvas, canvas.menuButtons[4]);
        // Help is recognised by its title and by the start of its form text. The back command must
        // then return to the canvas itself.
        waitFor("help", () -> "\u5e2e\u52a9".equals(title()));
        assertTrue(formText().startsWith("\u6e38\u620f\u89c4\u5219"));
        press("\u8fd4\u56de");
        backToTable();
    }

    @Test
    @Order(3)
    void seatBoxShowsUserInformation() throws Exception {
        // The point (10, 75) falls in bob's seat box, so the user information shown must name bob.
        tap(canvas, 10, 75);
        waitFor("user information", () -> "\u7528\u6237\u4fe1\u606f".equals(title()));
        assertTrue(formText().contains("bob") && formText().contains("\u5ea7\u4f4d\uff1a2"));
        press("\u8fd4\u56de");
        backToTable();
    }

    @Test
    @Order(4)
    void userButtonListsThePlayersAndReturns() throws Exception {
        tapButton(canvas, canvas.menuButtons[3]);
        waitFor("lobby", () -> "\u6e38\u620f\u5927\u5385".equals(title()));
        assertTrue(formText().contains("alice") && formText().contains("bob") && formText().contains("\u7535\u81113"));
        press("\u8fd4\u56de\u6e38\u620f");
        backToTable();
        // Leaving the lobby by this command keeps the network connection, unlike the confirmed
        // exit in order 7, which clears it.
        assertTrue(canvas.gameContext.network != null);
    }

    @Test
    @Order(5)
    void settingsBlockAndUnblockChat() throws Exception {
        tapButton(canvas, canvas.menuButtons[2]);
        waitFor("settings", () -> "\u6e38\u620f\u8bbe\u7f6e".equals(title()));
        ((ChoiceGroup) ((Form) current()).get(0)).setSelectedIndex(1, true);
        // Index 1 of the first choice group blocks chat, as the asserts below show, and blocking
        // also takes the client out of the chat room.
        press("\u786e\u5b9a");
        backToTable();
        assertFalse(Util.settings.chatEnabled);
        assertFalse(canvas.gameContext.inChatRoom);
        // While chat is blocked, the chat button shows a notice instead of the chat room.
        tapButton(canvas, canvas.menuButtons[1]);
        waitFor("chat notice", () -> "\u804a\u5929\u63d0\u793a".equals(title()));
        assertTrue(formText().contains("\u5df2\u88ab\u5c4f\u853d"));
        press("\u786e\u5b9a");
        backToTable();
        tapButton(canvas, canvas.menuButtons[2]);
        waitFor("settings", () -> "\u6e38\u620f\u8bbe\u7f6e".equals(title()));
        ((ChoiceGroup) ((Form) current()).get(0)).setSelectedIndex(1, false);
        ((ChoiceGroup) ((Form) current()).get(0)).setSelectedIndex(2, true);
        // Index 1 is cleared to allow chat again and index 2 is set to turn on auto-ready. Orders
        // 6 and 7 rely on both.
        press("\u786e\u5b9a");
        backToTable();
        assertTrue(Util.settings.chatEnabled);
        assertTrue(Util.settings.autoReady);
        // Unlike the two settings, entering the chat room is awaited rather than asserted at once.
        waitFor("chat room entered", () -> canvas.gameContext.inChatRoom);
    }

    @Test
    @Order(6)
    void chatLinesGoBothWays() throws Exception {
        // bob must be in the chat room, confirmed by the server's answer, before lines sent to the
        // room reach him.
        bob.send(GameContext.CHAT_ROOM, 1);
        bob.await(GameContext.CHAT_ROOM);
        byte[] line = "\u4f60\u597d".getBytes("UTF-8");
        bob.sendRaw(GameContext.CHAT_LINE, java.util.Arrays.copyOf(new byte[8], 8 + line.length));
        waitFor("new message icon", () -> canvas.hasNewMessage);
        tapButton(canvas, canvas.menuButtons[1]);
        waitFor("chat", () -> "\u804a\u5929\u5ba4".equals(title()));
        // Opening the chat screen clears the new-message flag that bob's line set.
        assertFalse(canvas.hasNewMessage);
        Form form = (Form) current();
        ((TextField) form.get(form.size() - 1)).setString("hi");
        press("\u53d1\u9001");
        // The server relays a line with an 8-byte header and a 20-byte sender name in front of the
        // text, so the text starts at offset 28.
        bob.await("alice's line", m -> RawClient.getInt(m, 0) == GameContext.CHAT_LINE && new String(m, 28, m.length - 28).equals("hi"));
        waitFor("own line shown", () -> formText().contains("alice\uff1ahi"));
        press("\u8fd4\u56de");
        backToTable();
    }

    @Test
    @Order(7)
    void exitBeforeAGameAsksThenLeaves() throws Exception {
        tapButton(canvas, canvas.menuButtons[5]);
        waitFor("exit question", () -> formText().equals("\u60a8\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\u5417\uff1f"));
        press("\u8fd4\u56de");
        backToTable();
        tapButton(canvas, canvas.menuButtons[5]);
        waitFor("exit question", () -> "\u63d0\u793a".equals(title()));
        press("\u786e\u5b9a");
        waitFor("lobby", () -> "\u6e38\u620f\u5927\u5385".equals(title()));
        // A confirmed exit before a game leaves the client without a network connection.
        assertNull(canvas.gameContext.network);
        press("\u8fdb\u5165\u684c\u5b50");
        backToTable();
        waitFor("welcome", () -> canvas.promptActive);
        // Status 2 is reached without any tap because of the auto-ready choice left on by order 5.
        waitFor("hand raised at once", () -> canvas.players[0].status == 2);
    }

    @Test
    @Order(8)
    void exitDuringAGameWarnsAndSends515() throws Exception {
        tapPrompt(canvas, 0);
        bob.send(522, 0, 0, 0, 0, 0, 1);
        waitFor("colour picker", () -> canvas.pickingColor && canvas.promptActive);
        tapPrompt(canvas, 0);
        waitFor("hand", () -> canvas.gamePhase == 3);
        openBar();
        tapButton(canvas, canvas.menuButtons[5]);
        waitFor("penalty warning", () -> "\u63d0\u793a".equals(title()) && formText().startsWith("\u5f3a\u884c\u9000\u51fa"));
        press("\u786e\u5b9a");
        // The server answers exit code 515 during a game with defeat reason 4 for that seat. Its
        // sub message holds the reason as a short at offset 16 and the seat as a short at offset
        // 18, so byte 17 is 4 and byte 19 is 0, alice's seat.
        byte[] defeat = bob.awaitSub(9, -1);
        assertEquals(4, defeat[17]);
        assertEquals(0, defeat[19]);
        waitFor("lobby", () -> "\u6e38\u620f\u5927\u5385".equals(title()));
    }
}
