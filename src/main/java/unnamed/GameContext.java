/*
 * Owns the connection to the table server and routes what arrives. enterTable opens a Transport
 * and sends JOIN. The ROOM_INFO answer fills players and the seat, shows the canvas and may ready
 * the player. handleMessage serves the table-level codes itself and forwards the rest to the
 * canvas only once room info has arrived. The lobby form and the connection-lost dialog lead back
 * here through commandAction and onKeyResponse.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The table the client sits at: joins it with the player's name, keeps the room info and hands
 * game messages and network events on to the canvas. players[0] is the local seat, the others
 * follow in seat order. The lobby is a plain screen with the table's players.
 */
public final class GameContext
implements NetworkListener, DialogListener, CommandListener {
    public static final int JOIN = 257;
    public static final int ROOM_INFO = 258;
    public static final int NOTICE = 259;
    public static final int CHAT_ROOM = 261;
    public static final int CHAT_LINE = 262;
    /**
     * Set by ChessMIDlet right after construction; onRoomInfo and every forwarding method use it.
     */
    public MilitaryChessCanvas canvas;
    /**
     * Null while not connected; the senders here and in ChatPanel check it before sending.
     */
    public Transport network;
    /**
     * Null until ROOM_INFO arrives and again after leaving. handleMessage and onTick forward to
     * the canvas only while it is set.
     */
    public Message roomInfo;
    public Player[] players;
    public boolean isObserver;
    public boolean joinedMidGame;
    public boolean inChatRoom;
    private Command enterCommand;
    private Command backCommand;
    private Command quitCommand;

    public GameContext() {
        // All four seats exist from the start, so the lobby can list them before any room info.
        this.players = new Player[4];
        int i = 0;
        while (i < 4) {
            this.players[i] = new Player();
            ++i;
        }
        this.enterCommand = new Command("\u8fdb\u5165\u684c\u5b50", Command.OK, 1);
        this.backCommand = new Command("\u8fd4\u56de\u6e38\u620f", Command.BACK, 1);
        this.quitCommand = new Command("\u9000\u51fa", Command.EXIT, 2);
    }

    /**
     * Connects to the server in the settings and asks for a seat; the room info answers.
     */
    public final void enterTable() {
        // Cleared first so that no game message reaches the canvas until the new room info
        // arrives.
        this.roomInfo = null;
        this.inChatRoom = false;
        try {
            // The settings hold host:port, and Transport adds the socket scheme. A failed open
            // throws before any of its threads start.
            this.network = new Transport(Util.settings.server, this);
        }
        catch (IOException e) {
            this.network = null;
            // A failed connect shows the lobby with the enter command, so the player can try
            // again.
            this.exitToLobby(true);
            return;
        }
        // The message is the 8-byte header plus a 20-byte name field. A longer name is cut to 20
        // bytes, and a shorter one is zero-padded by the fresh array; for example, 6 bytes fill 8
        // to 13 and leave 14 to 27 zero.
        Message message = new Message(28);
        message.putInt(0, JOIN);
        message.putInt(4, 20);
        byte[] name = GameContext.utf8(Util.settings.name);
        message.putBytes(8, name, Math.min(name.length, 20));
        // Awaits ROOM_INFO, so a server that stays silent raises a network error after
        // Transport.ANSWER_TIME.
        this.network.send(message, ROOM_INFO);
    }

    public final boolean handleMessage(int code, Message message) {
        switch (code) {
            case ROOM_INFO: {
                this.onRoomInfo(message);
                return true;
            }
            case NOTICE: {
                // The notice text is everything after the 8-byte header.
                this.showMessage(code, message.getString(8, message.data.length - 8));
                return true;
            }
            case CHAT_ROOM: {
                // This is the server's reply to setChatAllowed; 1 means the client is in the chat
                // room.
                this.inChatRoom = message.getInt(8) == 1;
                return true;
            }
            case CHAT_LINE: {
                if (this.canvas.chatPanel != null) {
                    // The sender's name is in the 20 bytes at 8, and the text runs from 28 to the
                    // end.
                    this.canvas.chatPanel.addLine(message.getString(8, 20), message.getString(28, message.data.length - 28));
                }
                return true;
            }
            // Keep-alive answers stop here; Transport already cleared the awaited code when one
            // arrived.
            case Transport.KEEP_ALIVE: {
                return true;
            }
        }
        // Before room info, any other code is reported as not handled.
        if (this.roomInfo == null) {
            return false;
        }
        this.canvas.handleMessage(code, message);
        // An outcome resets the board for the next game, which this client sees from its start.
        if (code == 0x8002C001 && message.getInt(12) == 10) {
            this.joinedMidGame = false;
            this.raiseHand();
        }
        return true;
    }

    /**
     * Own seat at 8, flags at 12 (1 onlooker, 2 game under way), then for each seat from 16 a
     * 28-byte record: name (20), side, score.
     */
    private final void onRoomInfo(Message message) {
        this.roomInfo = message;
        int ownSeat = message.getInt(8);
        this.isObserver = (message.getInt(12) & 1) != 0;
        this.joinedMidGame = (message.getInt(12) & 2) != 0;
        int i = 0;
        while (i < 4) {
            // Rotates the seats so players[0] is the local one. For example, own seat 2 gives
            // seats 2, 3, 0, 1, and seat 3's name is read at 16 + 3 * 28 = 100.
            int seat = (ownSeat + i) % 4;
            this.players[i].seat = seat;
            this.players[i].name = message.getString(16 + seat * 28, 20);
            this.players[i].side = message.getInt(36 + seat * 28);
            this.players[i].score = message.getInt(40 + seat * 28);
            ++i;
        }
        if (Util.settings.chatEnabled) {
            this.setChatAllowed(true);
        }
        Screen screen = new Screen();
        screen.seat = ownSeat;
        // Only when the canvas accepts the screen is it shown and the hand raised.
        if (this.canvas.setScreen(screen)) {
            Util.app.display.setCurrent(this.canvas);
            this.raiseHand();
        }
    }

    private final void raiseHand() {
        // Onlookers and late joiners are not readied. After an outcome clears joinedMidGame, a
        // late joiner is readied as well.
        if (Util.settings.autoReady && !this.isObserver && !this.joinedMidGame && this.network != null) {
            this.canvas.sendReady();
        }
    }

    public final void setChatAllowed(boolean allowed) {
        if (this.network == null) {
            return;
        }
        // Leaving clears the flag at once; joining waits for the server's CHAT_ROOM reply to set
        // it.
        if (!allowed) {
            this.inChatRoom = false;
        }
        Message message = new Message(12);
        message.putInt(0, CHAT_ROOM);
        message.putInt(4, 4);
        message.putInt(8, allowed ? 1 : 0);
        // Joining awaits the CHAT_ROOM reply; leaving awaits nothing.
        this.network.send(message, allowed ? CHAT_ROOM : -1);
    }

    public final void returnToLobby() {
        this.exitToLobby(true);
    }

    /**
     * Shows the lobby with the table's players. Leaving closes the connection and offers to
     * enter again; otherwise the seat is kept and the lobby offers the way back to the game.
     */
    public final void exitToLobby(boolean leave) {
        // close stops the reader's loop and the timer, and the writer sends what is queued before
        // shutting the socket.
        if (leave && this.network != null) {
            this.network.close();
            this.network = null;
            this.roomInfo = null;
        }
        Form form = new Form("\u6e38\u620f\u5927\u5385");
        int i = 0;
        while (i < 4) {
            // players keeps the last room info, so after leaving, the lobby lists the last known
            // table.
            form.append(Util.describe(this.players[i], true) + "\n");
            ++i;
        }
        // After leaving, the lobby offers to enter again; otherwise it offers the way back to the
        // game.
        form.addCommand(leave ? this.enterCommand : this.backCommand);
        form.addCommand(this.quitCommand);
        form.setCommandListener(this);
        Util.app.display.setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.enterCommand) {
            this.enterTable();
        } else if (command == this.backCommand) {
            Util.app.display.setCurrent(this.canvas);
        } else {
            if (this.network != null) {
                this.network.close();
            }
            Util.app.notifyDestroyed();
        }
    }

    /**
     * The 'connection lost' notice leads to the lobby.
     */
    public final void onKeyResponse(int key, int code) {
        // Any key and any code lead to the same place, the lobby after leaving.
        this.returnToLobby();
    }

    public final void onConnectionLost() {
        this.canvas.onConnectionLost();
    }

    public final void showNetworkError(int code, long elapsed) {
        this.canvas.showNetworkError(code, elapsed);
    }

    public final void showMessage(int code, String text) {
        this.canvas.showMessage(code, text);
    }

    /**
     * Runs on Transport's timer thread, not on the UI thread.
     */
    public final void onTick(long now) {
        if (this.roomInfo != null) {
            this.canvas.onTick(now);
        }
    }

    public static final byte[] utf8(String text) {
        try {
            return text.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }
}
