/*
 * Runs a one-seat table through three ordered steps that share the emulator and the server
 * process. A RawClient named bob takes the only client seat first, so the MIDlet, also called bob,
 * gets a notice and goes back to the lobby. Renamed carol, it enters as an onlooker and leaves
 * through the menu. After the server is stopped, the lost-connection notice leads to the lobby,
 * and a restarted server lets it take the seat.
 */
package unnamed;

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
 * A table of one client seat held by a wire peer: the server's notice, an onlooker, and a lost
 * connection.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OnlookerTest {
    static final int PORT = 7313;

    @BeforeAll
    static void start() throws Exception {
        startServer(PORT, 1);
        // Waiting for ROOM_INFO makes sure the wire peer holds the seat before the MIDlet
        // connects.
        new RawClient(PORT, "bob").await(GameContext.ROOM_INFO);
        launch(PORT, "bob");
    }

    @AfterAll
    static void stop() throws Exception {
        stopServer();
    }

    @Test
    @Order(1)
    void seatedNameGetsTheNoticeThenTheLobby() throws Exception {
        waitFor("notice", () -> "\u63d0\u793a".equals(title()) && formText().contains("[bob]"));
        press("\u786e\u5b9a");
        waitFor("lobby", () -> "\u6e38\u620f\u5927\u5385".equals(title()));
    }

    @Test
    @Order(2)
    void onlookerExitAsksToStopWatching() throws Exception {
        // The name changes before entering again; the table opens with the MIDlet as observer, no
        // prompt, and the first command button off.
        Util.settings.name = "carol";
        press("\u8fdb\u5165\u684c\u5b50");
        MilitaryChessCanvas canvas = table();
        assertTrue(canvas.gameContext.isObserver);
        assertFalse(canvas.promptActive);
        assertFalse(canvas.commandButtons[0].enabled);
        tap(canvas, 10, 310);
        tapButton(canvas, canvas.menuButtons[5]);
        waitFor("question", () -> formText().equals("\u60a8\u662f\u5426\u8981\u9000\u51fa\u65c1\u89c2\u8fd4\u56de\u5927\u5385\uff1f"));
        press("\u786e\u5b9a");
        waitFor("lobby", () -> "\u6e38\u620f\u5927\u5385".equals(title()));
    }

    @Test
    @Order(3)
    void lostConnectionLeadsToTheLobbyAndBack() throws Exception {
        press("\u8fdb\u5165\u684c\u5b50");
        table();
        stopServer();
        waitFor("lost notice", () -> formText().startsWith("\u7f51\u7edc\u8fde\u63a5\u5df2\u7ecf\u65ad\u5f00"));
        press("\u786e\u5b9a");
        waitFor("lobby", () -> "\u6e38\u620f\u5927\u5385".equals(title()));
        // The restarted process has no other client, so this time the MIDlet is seated.
        startServer(PORT, 1);
        press("\u8fdb\u5165\u684c\u5b50");
        MilitaryChessCanvas canvas = table();
        waitFor("seated", () -> !canvas.gameContext.isObserver && canvas.gameContext.roomInfo != null);
    }
}
