/*
 * Draws and runs the in-game screen of a four-seat board game on a 240 x 320 touch canvas. The
 * board is a 17 x 17 cross, and each player holds 25 pieces. The local player's pieces sit in the
 * bottom arm, and rotateToSeat turns server coordinates into that view and back. handleMessage
 * passes server messages to handlers that update the shared arrays pieceTypes, piecePositions,
 * zoneTypes, zonePositions, sideColors and flagPositions. pointerReleased turns taps into layout
 * swaps, moves and prompt answers, which go back out through gameContext.network. Two clocks run
 * side by side: onTick counts down the turn and sends keep-alives, while a java.util.Timer set up
 * by scheduleTimer counts down the modal prompt and then runs handlePendingAction.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Serves as the listener for its own menu layers, network messages, the settings form and dialogs,
 * so all of those callbacks arrive on this one object and share its fields.
 */
public final class MilitaryChessCanvas
extends Canvas
implements MenuListener, NetworkListener, CommandListener, DialogListener {
    private MIDlet midlet;
    public Display display;
    /**
     * Six bottom-bar buttons, each 240 / 6 = 40 px wide. onMenuItemSelected dispatches on them: 0
     * hides the bar, 1 opens chat, 2 opens settings, 3 calls exitToLobby(false), 4 shows a long
     * text dialog and 5 asks before leaving.
     */
    public MenuButton[] menuButtons;
    /**
     * Holds the command layer and the menu-bar layer. paint draws it, and pointerReleased hands it
     * every tap after the board and prompt handling.
     */
    public HudOverlay hudOverlay;
    /**
     * Cut from gameImages[4] as six columns by two rows; entries [i][0] and [i][1] are the two
     * images given to menuButtons[i].
     */
    private Image[][] menuBarImages;
    public ChatPanel chatPanel;
    /**
     * Set by tryMove when a non-engineer railway move bends through a corner. While it is set,
     * stepPath's straight cases may turn through a 60 or 61 cell. tryMove clears it at the start
     * of every attempt.
     */
    public boolean turningCorner;
    /**
     * Local index (0 is this player) of the seat whose turn or color choice is running. paint
     * blinks that seat's box, and drawCountdown shows digits only when this is 0.
     */
    public int currentSeat;
    /**
     * Counts the play-phase timeouts reported by onTurnTimeout; when it reaches 5 the client
     * leaves the table. resetBoard sets it back to 0.
     */
    public int delayCount;
    /**
     * True while a piece or layout slot is picked. It is shared by handleCellTap during
     * arrangement and by selectCell and handleTap during play, and it decides which of the two
     * pointerReleased calls.
     */
    public boolean pieceSelected;
    /**
     * Set once this player surrenders or is defeated. onDrawOffer then shows other offers without
     * buttons, and showOutcome uses it to pick its text.
     */
    public boolean playerOut;
    public UiLayer commandLayer;
    public UiLayer menuBarLayer;
    /**
     * Index 0 is the centered ready button. Indexes 1..4 share two cells on the right, and
     * onMenuItemSelected maps them to layout submit, redeal request, draw offer and surrender.
     */
    public MenuButton[] commandButtons;
    private Image[] statusIcons;
    public Image[][] buttonImages;
    /**
     * False shows only the small strip image gameImages[0] at the bottom. A tap on that strip with
     * x from 1 to 27 sets this flag and enables the bar.
     */
    public boolean menuBarShown;
    public boolean initialized;
    /**
     * Time of the last keep-alive. onTick sends another once more than 59 000 ms have passed, and
     * beginGame starts the count.
     */
    private long lastKeepAliveTime;
    public Player[] players;
    /**
     * Whether onTick runs the turn countdown. setTimerActive changes it together with the
     * countdown and blink state.
     */
    public boolean timerActive;
    /**
     * Seconds left in the current turn. resetTimer, pauseTimer and checkTurnExpired restart it at
     * turnTime, and each change happens under timerLock.
     */
    private int countdown;
    /**
     * 0 means no tick has been seen since the last reset, so onTick takes the next tick time as
     * its starting point.
     */
    private long lastTickTime = 0L;
    /**
     * Milliseconds carried over between ticks, so that ticks shorter than a second still add up to
     * whole seconds.
     */
    private long tickRemainder = 0L;
    /**
     * Guards countdown, lastTickTime and tickRemainder between onTick and the resetTimer and
     * pauseTimer calls.
     */
    private Object timerLock;
    /**
     * While set, onTick still measures time and toggles the blink but leaves countdown alone. It
     * is set while waiting for the server after a move, layout, draw offer or surrender, and
     * during other seats' turns.
     */
    private boolean paused;
    /**
     * While set, checkTurnExpired repaints the message icon region every second; saveSettings
     * clears it when chat is switched off.
     */
    public boolean chatRequested;
    /*
     * Board cells: -1 no cell, 0 gap crossed by the railway, 10 railway, 30 road post,
     * 40 camp, 50 headquarters, 60 and 61 railway corners.
     */
    public int[][] boardLayout;
    /**
     * Board cell (x, y) last tapped, or -1 for none. In play it is the move target; after a
     * reported move it holds that move's source.
     */
    public int[] cursorPos;
    /**
     * Picked cell, or -1 for none. In play it is the move source. After a reported move it holds
     * the destination, and the next own turn starts the cursor there.
     */
    public int[] selectedPos;
    /**
     * Length of the countdown in seconds: 30 per move turn, and 106 for arranging the hand after
     * the own color is fixed.
     */
    public int turnTime;
    /**
     * The prompt timer. scheduleTimer replaces it on every call, and onTimerFire sets it to null
     * once the prompt has finished.
     */
    private Timer timer;
    /**
     * Guards the swap of timer in scheduleTimer; it is never held across a repaint.
     */
    private final Object promptTimerLock = new Object();
    /**
     * Set after a turn expires so that onTurnTimeout runs once per turn. It is cleared when a new
     * turn or color choice starts, and by beginGame and resetBoard.
     */
    public boolean turnEnded;
    /**
     * While set, pointerReleased sends every tap to the prompt and none to the board or menus.
     */
    public boolean promptActive;
    /**
     * Height of one prompt line in the quarter-pixel units used by measureText: font height / 4 +
     * 1.
     */
    public int lineHeight;
    /**
     * Character offsets where prompt lines start. Entry 0 stays 0, and the first later entry
     * holding the text length ends the list.
     */
    public int[] lineBreaks;
    /**
     * Seconds the prompt stays up. It is shown inside the prompt and lowered once per onTimerFire,
     * and paint draws the prompt only while it is above 0.
     */
    public int promptCountdown;
    /**
     * True gives a two-button answer layout; false gives a single button centered at x 105.
     */
    public boolean promptHasButtons;
    public String promptText;
    /**
     * The answer used when a two-button prompt times out. askSurrender, askDraw and showOutcome
     * set it to false.
     */
    public boolean promptChecked;
    /**
     * What the open prompt does when answered or timed out: 2 replies to another player's draw
     * offer, 3 offers a draw, 4 surrenders, 5 marks the end-of-game notice, and 0 does nothing.
     */
    public short pendingAction;
    private Form settingsForm;
    private ChoiceGroup settingsChoices;
    private Command okCommand;
    private Command cancelCommand;
    /**
     * Set by table event 48. While it is set, paint shows only the loading box and
     * handlePendingAction does nothing.
     */
    public boolean loadingHistory;
    /**
     * While above 0, each onTick lowers it by one and repaints the 18 x 18 area at (40, 124).
     */
    public byte repaintTicks;
    /**
     * Draw offers sent in this game. askDraw stops at 3, and table event 2 re-enables the draw
     * button only below 3.
     */
    public byte drawOfferCount;
    /**
     * Set by onHandDealt for a hand with no high pieces; while set, the redeal button is enabled.
     * sendBoardSetup clears it.
     */
    public boolean weakHand;
    /* Piece types: 0 is the lowest rank, 9 the flag, 10 the bomb, 11 the mine, -2 no piece. */
    public int[] pieceTypes;
    /**
     * Round stage: 0 before a round, 1 color choice, 2 own color fixed, 3 hand received, 4 layout
     * sent, 5 play. paint, onTurnTimeout and pointerReleased branch on it.
     */
    public byte gamePhase;
    /**
     * Color 0..3 for each real seat (not local index), -1 while unchosen. It selects the sprite
     * row used for that seat's pieces and marker.
     */
    public int[] sideColors;
    /**
     * Board cell of each own layout slot in local coordinates; -1 in x marks a piece removed from
     * the board.
     */
    public int[][] piecePositions;
    public boolean drawOfferPending;
    /**
     * The findPieceAt result for the last tapped cell: 0..24 for an own slot, (zone + 1) * 100 +
     * slot for another player's piece, -1 for none. drawPieceInfo shows its type.
     */
    public int selectedIndex;
    /**
     * Cells of the other three players' pieces. Zone z holds local player z + 1, as zoneOfSeat
     * maps it.
     */
    public int[][][] zonePositions;
    /**
     * Types of the other players' pieces; drawPieces draws type t from sprite column t + 1. -2
     * marks a piece removed by a move result, which findPieceOnMap skips.
     */
    public int[][] zoneTypes;
    /**
     * Number of type 11 pieces in the own hand, counted by arrangeHand.
     */
    public int mineCount;
    /**
     * Layout slot chosen by the first tap of a handleCellTap swap.
     */
    public int selectedPieceIndex;
    /**
     * paint hides the box of the seat at currentSeat while this is false; onTick flips it once per
     * counted second, which makes that box blink.
     */
    public boolean blinkOn;
    /**
     * Own turns taken in play. From the 16th the surrender button is enabled, and table event 32
     * sets it back to 0.
     */
    public int moveCount;
    /**
     * Revealed flag cell for each local index, set by table event 80; -1 in x means none. paint
     * draws gameImages[3] on each.
     */
    public int[][] flagPositions;
    /**
     * Railway cells found by expandMoves, filled from index 79 downward; -1 in x marks a free
     * entry.
     */
    public int[][] searchCells;
    /**
     * Expansion score for each searchCells entry; only entries above 0 are expanded again.
     */
    public int[] searchScores;
    public boolean selectedIsEngineer;
    /**
     * Nonzero while this player must pick a headquarters after table event 3; paint outlines the
     * chosen cell in row 16.
     */
    public byte headquartersSide;
    /**
     * Cleared when another seat's turn starts and set when this player's starts; board moves need
     * it.
     */
    public boolean canMove;
    /**
     * True while the color picker prompt is open. A timeout or the OK button then sends
     * pickedColor.
     */
    public boolean pickingColor;
    /**
     * Color highlighted in the picker. findFreeColor and onColorTap set it, and only to a color no
     * seat holds.
     */
    public int pickedColor;
    /**
     * Local index of the player whose draw offer arrived last; table event 5 unpauses only when it
     * is 0.
     */
    public int drawOfferIndex;
    /**
     * One fifth of the width of gameImages[7], so the seat-box sheet holds five square frames side
     * by side.
     */
    public byte seatBoxSize;
    public int commandX;
    public int commandY;
    public int menuBarHeight;
    public int infoX;
    public int infoY;
    /**
     * Top-left corner of each of the four seat boxes, indexed by box, not by player.
     */
    public int[][] seatPositions;
    public int commandButtonWidth;
    public int commandButtonHeight;
    public int readyButtonWidth;
    public int readyButtonHeight;
    public int gridCell;
    public int pieceSize;
    public int boardOffsetY;
    public int boardOffsetX;
    public int wrapWidth;
    public int[] loadingBox;
    /**
     * x, y, digit width and digit height of the countdown digits; repaintRegion(1) covers three
     * digit widths.
     */
    public int[] timerBox;
    /**
     * x, y of the first and second prompt buttons. drawPrompt writes them and hitTestButton reads
     * them, so hits follow the most recently painted layout.
     */
    public int[] buttonHitBoxes;
    public Image[][] readyButtonImages;
    public Image[] gameImages;
    public GameContext gameContext;
    public Screen pendingScreen;
    public boolean hasNewMessage;
    private boolean menuOpen;
    public Displayable previousDisplayable;
    public static int boardColor = 0x639E00;
    /**
     * Layout slots for type 11 pieces in the order arrangeHand fills them. The first five are in
     * rows 16 and 15. The whole list covers slots 0..12 except slot 1, which arrangeHand keeps for
     * a type 9 piece.
     */
    private static final byte[] mineSlots = new byte[]{0, 2, 4, 6, 8, 10, 11, 12, 5, 7, 9, 3};
    /**
     * Slots 13..19 (rows 13 and 12), where arrangeHand puts type 10 pieces. checkSetupValid
     * rejects type 10 only in slots 20..24, the front row.
     */
    private static final byte[] bombSlots = new byte[]{17, 18, 19, 13, 14, 15, 16};
    /**
     * Cell of each own layout slot: 0..4 on row 16, 5..9 on row 15, 10..12 on row 14, 13..16 on
     * row 13, 17..19 on row 12, 20..24 on row 11. The five camp cells (7,14), (9,14), (8,13),
     * (7,12) and (9,12) are left out, so 25 slots fill the 30-cell arm.
     */
    private static final int[][] homePositions = new int[][]{{6, 16}, {7, 16}, {8, 16}, {9, 16}, {10, 16}, {6, 15}, {7, 15}, {8, 15}, {9, 15}, {10, 15}, {6, 14}, {8, 14}, {10, 14}, {6, 13}, {7, 13}, {9, 13}, {10, 13}, {6, 12}, {8, 12}, {10, 12}, {6, 11}, {7, 11}, {8, 11}, {9, 11}, {10, 11}};

    public MilitaryChessCanvas(MIDlet midlet, GameContext gameContext) {
        int textWidth;
        int i;
        // Indexed [x][y]. The table is symmetric, so [x][y] and [y][x] hold the same value. The
        // local player's arm is columns 6..10, rows 11..16, with headquarters at (7,16) and
        // (9,16).
        this.boardLayout = new int[][]{{-1, -1, -1, -1, -1, -1, 30, 50, 30, 50, 30, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, 10, 10, 10, 10, 10, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, 10, 40, 30, 40, 10, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, 10, 30, 40, 30, 10, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, 10, 40, 30, 40, 10, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, 61, 10, 10, 10, 60, -1, -1, -1, -1, -1, -1}, {30, 10, 10, 10, 10, 61, 10, 0, 10, 0, 10, 60, 10, 10, 10, 10, 30}, {50, 10, 40, 30, 40, 10, 0, -1, 0, -1, 0, 10, 40, 30, 40, 10, 50}, {30, 10, 30, 40, 30, 10, 10, 0, 10, 0, 10, 10, 30, 40, 30, 10, 30}, {50, 10, 40, 30, 40, 10, 0, -1, 0, -1, 0, 10, 40, 30, 40, 10, 50}, {30, 10, 10, 10, 10, 60, 10, 0, 10, 0, 10, 61, 10, 10, 10, 10, 30}, {-1, -1, -1, -1, -1, -1, 60, 10, 10, 10, 61, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, 10, 40, 30, 40, 10, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, 10, 30, 40, 30, 10, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, 10, 40, 30, 40, 10, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, 10, 10, 10, 10, 10, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, 30, 50, 30, 50, 30, -1, -1, -1, -1, -1, -1}};
        this.cursorPos = new int[]{-1, -1};
        this.selectedPos = new int[]{-1, -1};
        this.turnTime = 30;
        // Created here so that the first scheduleTimer call has a timer to cancel.
        this.timer = new Timer();
        this.buttonHitBoxes = new int[]{-1, -1, -1, -1};
        this.sideColors = new int[4];
        this.pieceTypes = new int[25];
        this.zoneTypes = new int[3][25];
        this.zonePositions = new int[3][25][2];
        this.piecePositions = new int[25][2];
        this.flagPositions = new int[4][2];
        this.searchScores = new int[80];
        this.searchCells = new int[80][2];
        this.seatPositions = new int[4][2];
        this.timerBox = new int[4];
        this.loadingBox = new int[3];
        // Width of the loading-history text, used to size the box paint draws while loadingHistory
        // is set.
        textWidth = Fonts.font.stringWidth("\u6b63\u5728\u63a5\u6536\u5386\u53f2\u6570\u636e..");
        // Centers a box 12 px wider than the text on the 240 x 320 screen. paint draws it
        // fontHeight + 8 high, with the text inset 6 px across and 4 px down.
        this.loadingBox[0] = (240 - textWidth - 12) / 2;
        this.loadingBox[1] = (320 - Fonts.fontHeight - 8) / 2;
        this.loadingBox[2] = textWidth + 12;
        this.commandX = 179;
        this.commandY = 212;
        this.infoX = 35 + 1;
        this.infoY = 177 + 1;
        // Each board cell is 14 px and each piece sprite 11 px, so the 17-cell board spans 238 px
        // starting at x 2 and y 20.
        this.gridCell = 14;
        this.pieceSize = 11;
        this.boardOffsetY = 20;
        this.boardOffsetX = 2;
        this.wrapWidth = 200;
        // Boxes 0 and 1 are on the left and top edges, and boxes 2 and 3 on the right and bottom.
        // paint puts the local player in box 3.
        this.seatPositions[0][0] = 4;
        this.seatPositions[0][1] = 68;
        this.seatPositions[1][0] = 158;
        this.seatPositions[1][1] = 22;
        this.seatPositions[2][0] = 208;
        this.seatPositions[2][1] = 172;
        this.seatPositions[3][0] = 50;
        this.seatPositions[3][1] = 216;
        // Countdown digits start at (32, 219) and are 7 x 8 px each.
        this.timerBox[0] = 32;
        this.timerBox[1] = 219;
        this.timerBox[2] = 7;
        this.timerBox[3] = 8;
        Fonts.attach(this, true);
        this.midlet = midlet;
        this.gameContext = gameContext;
        this.display = Display.getDisplay(this.midlet);
        // createMenus also loads every image, so all sprite sizes and button images exist once the
        // constructor returns.
        this.createMenus();
        this.timerLock = new Object();
        this.players = new Player[4];
        i = 0;
        while (i < this.players.length) {
            this.players[i] = new Player();
            ++i;
        }
        this.lineBreaks = new int[20];
        // Line height in quarter pixels. For a 16 px font this is 16 / 4 + 1 = 5, and drawPrompt
        // multiplies by 4 again to get 20 px per line.
        this.lineHeight = Fonts.font.getHeight() / 4 + 1;
    }

    private final void loadImages() {
        // All sprites come from a single resource that Util.loadFrames splits into frames. The
        // indexes used here and in paint select sheets by position in that array.
        this.gameImages = Util.loadFrames(this.getClass().getResourceAsStream("/gameres.png"));
        this.seatBoxSize = (byte)(this.gameImages[7].getWidth() / 5);
        this.menuBarHeight = this.gameImages[4].getHeight() / 2;
        // Each menu button image is one sixth of the sheet width and half its height.
        this.menuBarImages = Util.split2d(this.gameImages[4], this.gameImages[4].getWidth() / 6, this.menuBarHeight, 6, 2);
        // Two 8 x 8 status icons: paint uses 0 for status 2 (ready) and 1 for status 4 (connection
        // lost).
        this.statusIcons = Util.split1d(this.gameImages[8], 8, 8, 2, 0);
        this.commandButtonWidth = this.gameImages[9].getWidth() / 4;
        this.commandButtonHeight = this.gameImages[9].getHeight() / 2;
        // The command sheet is 4 x 2 cells; commandButtons[i] for i 1..4 takes column i - 1, with
        // rows 1 and 0 as its two images.
        this.buttonImages = Util.split2d(this.gameImages[9], this.commandButtonWidth, this.commandButtonHeight, 4, 2);
        this.readyButtonWidth = this.gameImages[5].getWidth();
        this.readyButtonHeight = this.gameImages[5].getHeight() / 2;
        // The ready button sheet is one column of two images stacked vertically.
        this.readyButtonImages = Util.split2d(this.gameImages[5], this.readyButtonWidth, this.readyButtonHeight, 1, 2);
    }

    public final boolean setScreen(Screen screen) {
        // Registers this canvas with the context before beginGame, so handlers reached through
        // gameContext find it; the result is beginGame's.
        this.pendingScreen = screen;
        this.gameContext.canvas = this;
        return this.beginGame(this.pendingScreen);
    }

    public final void initChat() {
        // Builds the chat panel at most once, and only while chat is enabled in settings.
        if (!Util.settings.chatEnabled) return;
        if (this.chatPanel != null) return;
        this.chatPanel = new ChatPanel(this, Util.app.display, this.gameContext);
    }

    public final void leaveTable() {
        // Returns to the lobby through the context, then asks for a garbage collection to free the
        // table's images and arrays.
        this.gameContext.returnToLobby();
        System.gc();
    }

    public final void showNotify() {
        // The canvas is back on screen, so the chat menu counts as closed and new messages light
        // the icon again.
        this.menuOpen = false;
    }

    public final void onDialogResult(int code) {
        // Code 2 means the chat panel was closed, so the previous screen is restored. Code 1 means
        // a message arrived: the icon is lit unless chat is open, and only its 12 x 12 corner is
        // repainted.
        switch (code) {
            case 2: {
                this.menuOpen = false;
                if (null != this.previousDisplayable) {
                    this.display.setCurrent(this.previousDisplayable);
                }
                this.previousDisplayable = null;
                return;
            }
            case 1: {
                if (!this.menuOpen) {
                    this.hasNewMessage = true;
                }
                this.repaintRegion(2);
                return;
            }
        }
    }

    public final boolean openChat() {
        // Returns false with an info dialog when chat is off in settings or the chat room is not
        // joined. Otherwise it marks the chat menu open, clears the unread icon and shows the
        // panel, creating it if needed.
        if (!Util.settings.chatEnabled) {
            new Dialog().showInfo("\u804a\u5929\u63d0\u793a", "\u804a\u5929\u529f\u80fd\u5df2\u88ab\u5c4f\u853d,\u8bf7\u5728\u6e38\u620f\u8bbe\u7f6e\u4e2d\u5f00\u542f\u804a\u5929\u529f\u80fd\u3002");
            return false;
        }
        if (!this.gameContext.inChatRoom) {
            new Dialog().showInfo("\u804a\u5929\u63d0\u793a", "\u6ca1\u6709\u8fdb\u5165\u804a\u5929\u5ba4\uff0c\u804a\u5929\u529f\u80fd\u65e0\u6548\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\u3002");
            this.gameContext.setChatAllowed(true);
            return false;
        }
        this.menuOpen = true;
        this.hasNewMessage = false;
        if (null == this.chatPanel) {
            this.chatPanel = new ChatPanel(this, Util.app.display, this.gameContext);
        }
        this.chatPanel.setVisible(true);
        this.repaintRegion(2);
        return true;
    }

    /**
     * Key input is ignored; all interaction comes through pointerReleased.
     */
    public final void keyPressed(int keyCode) {
    }

    /**
     * Player i is drawn in seat box (i + 3) % 4, so the local player uses box 3 at (50, 216).
     * While history loads, nothing is drawn after the loading box. The prompt is drawn last so it
     * covers the board.
     */
    public final void paint(Graphics graphics) {
        // Draws bottom to top: background, seat boxes and color markers, board image, menu strip,
        // HUD, then the loading box, or else the countdown, pieces, cursor, selection,
        // headquarters choice, flags, message icon, piece info and prompt.
        int seatBox;
        int i;
        graphics.setColor(boardColor);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xFF0000);
        i = 0;
        while (i < this.players.length) {
            seatBox = (i + 3) % 4;
            if (this.blinkOn || this.currentSeat != i) {
                // Column side % 2 of the seat-box sheet gives each side its frame. The box of the
                // seat at currentSeat is skipped while blinkOn is false.
                Util.drawCell(this.seatPositions[seatBox][0], this.seatPositions[seatBox][1], this.seatBoxSize, this.seatBoxSize, this.gameImages[7], this.players[i].side % 2 * this.seatBoxSize, 0, graphics, true);
                if (this.players[i].status == 4 || this.players[i].status == 2) {
                    graphics.drawImage(this.statusIcons[this.players[i].status == 2 ? 0 : 1], this.seatPositions[seatBox][0] - 2, this.seatPositions[seatBox][1] + this.seatBoxSize - 8, Graphics.TOP | Graphics.LEFT);
                }
            }
            // The color marker appears only in phases 1..4, once that seat has a color, and sits
            // right of boxes 0 and 1 and left of boxes 2 and 3. It uses sprite column 0 in the row
            // of the seat's color.
            if (this.gamePhase > 0 && this.gamePhase < 5 && !this.loadingHistory && this.sideColors[this.players[i].seat] > -1) {
                Util.drawCell(this.seatPositions[seatBox][0] + (seatBox < 2 ? this.seatBoxSize + 4 : -4 - this.pieceSize), this.seatPositions[seatBox][1] + this.seatBoxSize - this.pieceSize, this.pieceSize, this.pieceSize, this.gameImages[2], 0, this.sideColors[this.players[i].seat] * this.pieceSize, graphics, true);
            }
            ++i;
        }
        graphics.drawImage(this.gameImages[6], this.boardOffsetX + 2, this.boardOffsetY + 2, Graphics.TOP | Graphics.LEFT);
        // While the bar is hidden, only its small strip image is drawn in the bottom-left corner.
        if (!this.menuBarShown) {
            graphics.drawImage(this.gameImages[0], 2, 320 - this.menuBarHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (this.hudOverlay != null) {
            this.hudOverlay.draw(graphics);
        }
        if (this.loadingHistory) {
            graphics.setColor(0xE0E0F0);
            graphics.fillRoundRect(this.loadingBox[0], this.loadingBox[1], this.loadingBox[2], Fonts.fontHeight + 8, 8, 8);
            graphics.setColor(0);
            graphics.drawString("\u6b63\u5728\u63a5\u6536\u5386\u53f2\u6570\u636e..", this.loadingBox[0] + 6, this.loadingBox[1] + 4, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (this.timerActive) {
            this.drawCountdown(graphics);
        }
        this.drawPieces(graphics);
        if (this.cursorPos[0] >= 0 && this.cursorPos[1] >= 0) {
            graphics.setColor(0xFFFF00);
            // Outlines the cell one pixel outside the 11 px sprite. For cursor (6, 11) the 12 x 12
            // rectangle starts at (85, 173).
            graphics.drawRect(this.cursorPos[0] * this.gridCell + this.boardOffsetX - 1, this.cursorPos[1] * this.gridCell + this.boardOffsetY - 1, this.pieceSize + 1, this.pieceSize + 1);
        }
        if (this.selectedPos[0] >= 0 && this.selectedPos[1] >= 0) {
            graphics.setColor(0xFF0000);
            graphics.drawRect(this.selectedPos[0] * this.gridCell + this.boardOffsetX - 1, this.selectedPos[1] * this.gridCell + this.boardOffsetY - 1, this.pieceSize + 1, this.pieceSize + 1);
        }
        if (this.headquartersSide != 0) {
            graphics.setColor(0xFF0000);
            // The chosen headquarters is outlined twice, one pixel apart, so it stands out from
            // the single selection outline.
            int campColumn = this.headquartersSide == 1 ? 7 : 9;
            graphics.drawRect(campColumn * this.gridCell + this.boardOffsetX - 1, 16 * this.gridCell + this.boardOffsetY - 1, this.pieceSize + 1, this.pieceSize + 1);
            graphics.drawRect(campColumn * this.gridCell + this.boardOffsetX, 16 * this.gridCell + this.boardOffsetY, this.pieceSize + 1, this.pieceSize + 1);
        }
        i = 0;
        while (i < 4) {
            if (this.flagPositions[i][0] != -1) {
                graphics.drawImage(this.gameImages[3], this.flagPositions[i][0] * this.gridCell + this.boardOffsetX, this.flagPositions[i][1] * this.gridCell + this.boardOffsetY - 1, Graphics.TOP | Graphics.LEFT);
            }
            ++i;
        }
        // The unread-message icon at (228, 1) is the same 12 x 12 area that repaintRegion(2)
        // refreshes.
        if (this.hasNewMessage && Util.settings.chatEnabled) {
            graphics.drawImage(this.gameImages[1], 228, 1, Graphics.TOP | Graphics.LEFT);
        }
        if (this.selectedIndex > -1) {
            this.drawPieceInfo(graphics);
        }
        if (this.promptCountdown > 0) {
            this.drawPrompt(graphics);
        }
    }

    public final void drawPieceInfo(Graphics graphics) {
        int color = 0;
        int type = 0;
        // A selectedIndex below 60 is an own slot 0..24 with the own color. Anything else is a
        // zone code, decoded as zone selectedIndex / 100 - 1 and slot selectedIndex % 100.
        if (this.selectedIndex < 60) {
            if ((type = this.pieceTypes[this.selectedIndex]) < 0) {
                return;
            }
            color = this.sideColors[this.players[0].seat];
        } else {
            if ((type = this.zoneTypes[this.selectedIndex / 100 - 1][this.selectedIndex % 100]) < 0) {
                return;
            }
            color = this.sideColors[this.seatOfZone(this.selectedIndex / 100 - 1)];
        }
        // The three tables give fill, border and shadow colors for piece colors 0..3, so color
        // must be 0..3 here.
        int[] colors = new int[]{0xA01818, 0x577A57, 0x704080, 0x2E2E2E};
        graphics.setColor(colors[color]);
        graphics.fillRect(this.infoX, this.infoY, Fonts.fontHeight + 4, Fonts.fontHeight + 4);
        colors = new int[]{0xE4866A, 0xB0CFA6, 0xC08DC6, 0xC3C3C3};
        graphics.setColor(colors[color]);
        graphics.drawRect(this.infoX, this.infoY, Fonts.fontHeight + 4, Fonts.fontHeight + 4);
        colors = new int[]{0x650D0D, 0x1B3D1B, 0x401F53, 0};
        graphics.setColor(colors[color]);
        graphics.drawLine(this.infoX + 1, this.infoY + Fonts.fontHeight + 4, this.infoX + Fonts.fontHeight + 4, this.infoY + Fonts.fontHeight + 4);
        graphics.drawLine(this.infoX + Fonts.fontHeight + 4, this.infoY, this.infoX + Fonts.fontHeight + 4, this.infoY + Fonts.fontHeight + 4);
        graphics.setColor(0xFFFFFF);
        // The label is the single character at position type in a 12-character string, so type
        // must be 0..11.
        graphics.drawString("\u5175\u6392\u8fde\u8425\u56e2\u65c5\u5e08\u519b\u53f8\u65d7\u70b8\u96f7".substring(type, type + 1), this.infoX + 2, this.infoY + 2, Graphics.TOP | Graphics.LEFT);
    }

    public final void onMenuItemSelected(Object item, int index) {
        // While history loads, menu taps are ignored unless the bottom bar is shown.
        if (this.loadingHistory && !this.menuBarShown) {
            return;
        }
        if (!(item instanceof MenuButton)) return;
        Util.playSound(6);
        // The exit button asks with dialog code 1 for observers and between games. During a game
        // it uses code 7, after which onKeyResponse sends the forced-exit message.
        if (item == this.menuButtons[5]) {
            if (this.gameContext.isObserver) {
                Util.showDialog("\u63d0\u793a", "\u60a8\u662f\u5426\u8981\u9000\u51fa\u65c1\u89c2\u8fd4\u56de\u5927\u5385\uff1f", this, 1);
                return;
            }
            if (this.gamePhase > 0) {
                Util.showDialog("\u63d0\u793a", "\u5f3a\u884c\u9000\u51fa\u6e38\u620f\u5c06\u88ab\u6263\u5206\uff0c\u60a8\u662f\u5426\u8981\u5f3a\u884c\u9000\u51fa\u6e38\u620f\uff1f", this, 7);
                return;
            }
            Util.showDialog("\u63d0\u793a", "\u60a8\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\u5417\uff1f", this, 1);
            return;
        }
        if (item == this.menuButtons[2]) {
            this.openSettings();
            return;
        }
        if (item == this.menuButtons[3]) {
            this.gameContext.exitToLobby(false);
            return;
        }
        if (item == this.menuButtons[1]) {
            this.openChat();
            return;
        }
        if (item == this.menuButtons[4]) {
            new Dialog().show("\u5e2e\u52a9", "\u6e38\u620f\u89c4\u5219\uff1a\n\u9996\u5148\uff0c\u7531\u6700\u540e\u8d70\u68cb\u7684\u73a9\u5bb6\u7b2c\u4e00\u4e2a\u9009\u62e9\u989c\u8272\u3002\u9009\u8272\u540e\uff0c\u5982\u679c\u4e00\u540d\u73a9\u5bb6\u6700\u5927\u68cb\u5b50\u4e0d\u8d85\u8fc7\u65c5\u957f\uff0c\u8be5\u73a9\u5bb6\u53ef\u4ee5\u9009\u62e9\u662f\u5426\u9700\u8981\u91cd\u65b0\u53d1\u5b50\uff0c\u5982\u679c\u8be5\u73a9\u5bb6\u9009\u62e9\u4e0d\u91cd\u53d1\uff0c\u5219\u5f00\u59cb\u5e03\u9635\u3002\u5e03\u9635\u5b8c\u6210\u9009\u62e9\u201c\u51fa\u5f81\u201d\u6309\u94ae\u6b63\u5f0f\u5f00\u59cb\u6e38\u620f\u3002\u5982\u679c\u5e03\u5c40\u6ca1\u6709\u5b8c\u6210\uff0c\u4f46\u5e03\u5c40\u65f6\u95f4\u5df2\u7528\u5b8c\uff0c\u7cfb\u7edf\u4f1a\u81ea\u52a8\u66ff\u73a9\u5bb6\u8fdb\u884c\u5e03\u5c40\u3002\n\u5e03\u9635\u89c4\u5219\uff1a\n\u70b8\u5f39\u4e0d\u80fd\u653e\u5728\u7b2c 1 \u6392\uff1b\n\u5730\u96f7\u53ea\u80fd\u653e\u5728\u5012\u6570\u7b2c 2 \u6392\uff08\u8d85\u8fc7 5 \u679a\u53ef\u4ee5\u653e\u5728\u5012\u6570\u7b2c 3 \uff09\uff1b\n\u884c\u8425\u91cc\u4e0d\u80fd\u653e\u5b50\uff1b\n\u519b\u65d7\u53ea\u80fd\u653e\u5728\u5927\u672c\u8425\uff1b\u5982\u679c\u4e00\u4e2a\u73a9\u5bb6\u6ca1\u6709\u6293\u5230\u519b\u65d7\uff08\u5728\u4e24\u4e2a\u5927\u672c\u8425\u4e2d\u968f\u4fbf\u653e\u5165\u4e24\u679a\u68cb\u5b50\uff09\uff0c\u5982\u679c\u4e00\u4e2a\u73a9\u5bb6\u6709\u4e0d\u53ea1\u679a\u519b\u65d7\uff0c\u53ef\u4ee5\u5c06\u4e00\u679a\u653e\u5165\u5927\u672c\u8425\u7528\u4f5c\u519b\u65d7\uff0c\u5176\u4f59\u53d8\u4e3a\u519b\u957f\uff1b\u4e5f\u53ef\u4ee5\u5c062\u679a\u519b\u65d7\u5206\u522b\u653e\u5165\u4e24\u4e2a\u5927\u672c\u8425\u3002\n\u5403\u5b50\u89c4\u5219\uff1a\n\u53f8\u4ee4\u3001\u519b\u3001\u5e08\u3001\u65c5\u3001\u56e2\u3001\u8425\u3001\u8fde\u3001\u6392\u3001\u5175\n\u70b8\u5f39\u53ef\u4e8e\u4efb\u610f\u5b50\u540c\u5f52\u4e8e\u5c3d\u3002\n\u9664\u5de5\u5175\u5916\u4efb\u610f\u5b50\u78b0\u5730\u96f7\uff0c\u4e24\u5b50\u540c\u5f52\u4e8e\u5c3d\u3002\n\u5de5\u5175\u78b0\u5230\u7684\u5b50\u5982\u679c\u4e0d\u662f\u70b8\u5f39\u6216\u5730\u96f7\uff0c\u5219\u88ab\u78b0\u68cb\u5b50\u4eae\u51fa\u5927\u5c0f\uff0c\u9664\u4e86\u88ab\u4eae\u51fa\u68cb\u5b50\u73a9\u5bb6\u7684\u5bf9\u5bb6\u5916\uff0c\u5176\u4ed6\u4eba\u90fd\u53ef\u89c1\u3002\n\n\u8d70\u5b50\u89c4\u5219\uff1a\n\u5730\u56fe\u4e0a\u6709\u4e24\u79cd\u9053\u8def\uff1a\u516c\u8def\uff08\u8d6d\u9ec4\u8272\uff09\u3001\u94c1\u8def\uff08\u9ed1\u767d\u76f8\u95f4\uff09\u3002\u5728\u516c\u8def\u4e0a\uff0c\u68cb\u5b50\u6bcf\u6b21\u53ea\u80fd\u8d70\u4e00\u6b65\uff1b\u5728\u94c1\u8def\u4e0a\uff0c\u53ea\u8981\u6ca1\u6709\u68cb\u5b50\u963b\u9694\uff0c\u79fb\u52a8\u5c31\u4e0d\u53d7\u9650\u5236\u3002\u4f46\u9047\u5230\u94c1\u8def\u76f4\u89d2\u62d0\u5f2f\u65f6\uff0c\u9664\u4e86\u201c\u5de5\u5175\u201d\u5141\u8bb8\u901a\u8fc7\u5916\uff0c\u5176\u4ed6\u68cb\u5b50\u4e0d\u80fd\u901a\u8fc7\u3002\u53e6\u5916\uff0c\u5927\u672c\u8425\u4e2d\u7684\u68cb\u5b50\u4ee5\u53ca\u201c\u5730\u96f7\u201d\uff0c\u4e0d\u80fd\u79fb\u52a8\u3002\u80dc\u8d1f\u89c4\u5219\uff1a\n1\u3001\u4e00\u540d\u73a9\u5bb6\u7684\u519b\u65d7\u88ab\u5bf9\u65b9\u6316\u6389\uff0c\u6216\u6ca1\u6709\u53ef\u79fb\u52a8\u68cb\u5b50\uff0c\u8be5\u73a9\u5bb6\u7b97\u8f93\u3002\n2\u3001\u4e00\u961f\u7684\u4e24\u540d\u73a9\u5bb6\u90fd\u88ab\u5224\u8f93\uff0c\u5219\u53e6\u4e00\u961f\u83b7\u80dc\u3002\n3\u3001\u4e00\u540d\u73a9\u5bb6\u6709\u53f8\u4ee4\uff0c\u4f46\u6ca1\u6709\u519b\u65d7\uff0c\u53f8\u4ee4\u9635\u4ea1\u65f6\u9700\u8981\u9009\u62e9\u4e00\u8fb9\u5927\u672c\u8425\u5347\u519b\u65d7\uff08\u81ea\u5df1\u4efb\u9009\u4e00\u8fb9\uff09\uff0c\u5bf9\u624b\u53ea\u8981\u5c06\u7ffb\u5f00\u7684\u5927\u672c\u8425\u653b\u4e0b\u7b97\u80dc\uff1b\u53f8\u4ee4\u672a\u9635\u4ea1\u65f6\uff0c\u5373\u672a\u7ffb\u5f00\u4e00\u8fb9\u5927\u672c\u8425\u65f6\uff0c\u88ab\u653b\u4e0b\u4efb\u4f55\u4e00\u8fb9\u5927\u672c\u8425\u5747\u7b97\u5931\u8d25\u3002\n4\u3001\u4e00\u540d\u73a9\u5bb6\u6ca1\u6709\u53f8\u4ee4\uff0c\u4e5f\u6ca1\u6709\u519b\u65d7\u65f6\uff0c\u6c38\u8fdc\u4e0d\u9700\u8981\u5347\u519b\u65d7\uff0c\u9700\u5168\u90e8\u653b\u4e0b 2 \u4e2a\u5927\u672c\u8425\u7b97\u80dc\u3002\n5\u3001\u4e00\u540d\u73a9\u5bb6\u6709 2 \u679a\u4ee5\u4e0a\u53f8\u4ee4\uff0c\u6700\u540e 1 \u679a\u53f8\u4ee4\u9635\u4ea1\u624d\u5347\u519b\u65d7\uff08\u65e0\u519b\u65d7\u65f6\u81ea\u5df1\u4efb\u610f\u9009\u4e00\u8fb9\u5927\u672c\u8425\uff09\uff0c\u5347\u519b\u65d7\u7684\u5927\u672c\u8425\u88ab\u5bf9\u624b\u653b\u4e0b\u5373\u7b97\u8f93\u3002\n6\u3001\u5982\u679c\u4e00\u540d\u73a9\u5bb6\u6709 2 \u679a\u4ee5\u4e0a\u519b\u65d7\uff0c\u5e76\u5728 2 \u4e2a\u5927\u672c\u8425\u4e2d\u90fd\u653e\u7f6e\u4e86\u519b\u65d7\uff0c\u9700\u8981\u5c06 2 \u4e2a\u5927\u672c\u8425\u90fd\u653b\u4e0b\u7b97\u80dc\u3002\n\n\u529f\u80fd\u9009\u9879:\n\u8fd4\u56de\uff1a\u5173\u95ed\u7cfb\u7edf\u83dc\u5355\uff0c\u8fd4\u56de\u6e38\u620f\u754c\u9762\u3002\n\u804a\u5929\u5ba4\uff1a\u53ef\u4ee5\u540c\u53c2\u4e0e\u6e38\u620f\u7684\u73a9\u5bb6\u804a\u5929\u3002\n\u8bbe\u7f6e\uff1a\u6e38\u620f\u7684\u529f\u80fd\u8bbe\u7f6e\u3002\n\u7528\u6237: \u67e5\u770b\u7528\u6237\u4fe1\u606f\u3002\n\u5e2e\u52a9\uff1a\u6e38\u620f\u7684\u4f7f\u7528\u65b9\u6cd5\u3002\n\u9000\u51fa\uff1a\u8fd4\u56de\u5230\u6e38\u620f\u5927\u5385\uff0c\u6e38\u620f\u5c06\u4f1a\u9000\u51fa\u3002\n\n\u661f\u6cb3\u5ba2\u670d\u7535\u8bdd\uff1a\n000-00000000\u3002\n\u661f\u6cb3\u5ba2\u670d\u4fe1\u7bb1\uff1a\nsupport@games.example\u3002\n\u661f\u6cb3\u624b\u673a\u6e38\u620f\u4e3b\u9875\uff1ahttp://games.example", this, 10, "\u8fd4\u56de ", 1);
            return;
        }
        if (item == this.menuButtons[0]) {
            this.menuBarShown = false;
            this.updateMenuVisibility();
            return;
        }
        if (item == this.commandButtons[0]) {
            this.sendReady();
            this.refreshMenu();
            return;
        }
        if (item == this.commandButtons[1]) {
            int error;
            // A valid layout pauses and stops the countdown and submits it. An invalid one shows a
            // four-second prompt, and the layout stays editable.
            if ((error = this.checkSetupValid()) == 0) {
                this.paused = true;
                this.timerActive = false;
                this.blinkOn = true;
                this.sendBoardSetup();
                this.refreshMenu();
                return;
            }
            this.promptHasButtons = false;
            this.promptActive = true;
            this.promptCountdown = 4;
            // Codes 1 and 2 put the number error + 1 (2 or 3) into the text; codes 3 and 4 each
            // have a fixed text.
            this.promptText = "\u5e03\u9635\u9519\u8bef" + (error >= 3 ? (error == 3 ? "\u70b8\u5f39\u4e0d\u80fd\u653e\u5728\u7b2c1\u6392\u3002" : "\u519b\u65d7\u5fc5\u987b\u653e\u5728\u5927\u672c\u8425\u5185\u3002") : "\u5730\u96f7\u53ea\u80fd\u653e\u5728\u540e" + (error + 1) + "\u6392\u3002");
            this.scheduleTimer(this.promptCountdown, 25L);
            return;
        }
        if (item == this.commandButtons[2]) {
            // The layout and redeal buttons are disabled before the redeal request goes out.
            this.setButtonEnabled(1, false);
            this.setButtonEnabled(2, false);
            this.askRedeal();
            this.refreshMenu();
            return;
        }
        if (item == this.commandButtons[3]) {
            this.askDraw();
            this.refreshMenu();
            return;
        }
        if (item == this.commandButtons[4]) {
            this.askSurrender();
            this.refreshMenu();
        }
    }

    public final void onItemStateChanged(Object item, boolean selected) {
    }

    public final void setMenuOpen(boolean open) {
        // Opening clears the unread icon. Either way, a screen saved in previousDisplayable is
        // restored and then forgotten.
        this.menuOpen = open;
        if (open) {
            this.hasNewMessage = false;
        }
        if (null != this.previousDisplayable) {
            Display.getDisplay(this.midlet).setCurrent(this.previousDisplayable);
        }
        this.previousDisplayable = null;
    }

    public final boolean beginGame(Screen screen) {
        Message message;
        // Returns false without touching state when there is no network or no room info. The
        // message variable is only used for that check.
        if (this.gameContext.network == null) {
            return false;
        }
        if ((message = this.gameContext.roomInfo) == null) {
            return false;
        }
        this.lastKeepAliveTime = System.currentTimeMillis();
        // Rotates real seats so that screen.seat becomes local index 0. For screen.seat 2, shift
        // is 2: seat 1 goes to index 3 and seat 2 to index 0.
        int shift = 4 - screen.seat;
        int i = 0;
        while (i < 4) {
            int index = (this.gameContext.players[i].seat + shift) % 4;
            this.players[index].seat = this.gameContext.players[i].seat;
            this.players[index].name = this.gameContext.players[i].name;
            this.players[index].rank = 0;
            this.players[index].reset();
            this.players[index].side = this.gameContext.players[i].side;
            // Status 1 is the plain state; paint shows icons only for status 2 and 4.
            this.players[index].status = 1;
            ++i;
        }
        this.loadingHistory = false;
        this.hasNewMessage = false;
        this.initChat();
        this.promptCountdown = 0;
        this.turnEnded = false;
        this.promptActive = false;
        // Seated players who did not join mid-game get a 10-second intro prompt whose first tick
        // comes after 5 ms.
        if (!this.gameContext.isObserver && !this.gameContext.joinedMidGame) {
            this.promptText = "\u563f,\u6307\u6325\u5b98\uff01\u8bf7\u5148\u9009\u62e9\u90e8\u961f\u989c\u8272,\u5b8c\u6210\u5e03\u5c40\u540e\u6309\u5c4f\u5e55\u53f3\u4fa7\u7684\u51fa\u5f81\u6309\u94ae\u5f00\u59cb\u6218\u6597.";
            this.promptHasButtons = false;
            this.promptActive = true;
            this.promptCountdown = 10;
            this.pendingAction = 100;
            this.scheduleTimer(this.promptCountdown, 5L);
        }
        // resetBoard comes last so the new round starts from a cleared board with the menu bar
        // hidden.
        this.resetBoard();
        return true;
    }

    public final void onConnectionLost() {
        // The dialog reports back to the game context, not to this canvas.
        Util.showDialog("\u63d0\u793a", "\u7f51\u7edc\u8fde\u63a5\u5df2\u7ecf\u65ad\u5f00\uff0c\u8bf7\u70b9\u51fb\u786e\u5b9a\u8fdb\u5165\u5927\u5385\u3002", this.gameContext);
    }

    public final void showNetworkError(int code, long elapsed) {
        // Picks between two texts depending on whether Transport still holds unsent bytes; code
        // and elapsed are not used.
        if (Transport.pendingBytes() > 0) {
            new Dialog().show("\u63d0\u793a\u6d88\u606f", "\u60a8\u624b\u673a\u7f51\u7edc\u5df2\u963b\u585e\uff0c\u8bf7\u7a0d\u5019\u6216\u8005\u9000\u51fa\u6e38\u620f\u91cd\u65b0\u8fdb\u5165\u3002", this);
            return;
        }
        new Dialog().show("\u63d0\u793a\u6d88\u606f", "\u60a8\u624b\u673a\u4e0e\u670d\u52a1\u5668\u8054\u7cfb\u8d85\u65f6\uff0c\u53ef\u80fd\u7f51\u7edc\u5df2\u4e2d\u65ad\uff0c\u5efa\u8bae\u60a8\u9000\u51fa\u6e38\u620f\u91cd\u65b0\u8fdb\u5165\u3002", this);
    }

    public final boolean createMenus() {
        boolean loaded = true;
        // Runs once; later calls return true without rebuilding anything.
        if (this.initialized) return loaded;
        try {
            this.loadImages();
        }
        catch (Exception e) {
            loaded = false;
        }
        Bounds bounds = new Bounds(0, 0);
        this.hudOverlay = new HudOverlay(this);
        bounds.set(0, 0, 240, 320);
        this.menuBarLayer = new UiLayer(bounds);
        this.menuBarLayer.wrapAround = false;
        this.menuBarLayer.setListener(this);
        this.menuButtons = new MenuButton[6];
        int i = 0;
        while (i < this.menuButtons.length) {
            // Button i covers x 40 * i to 40 * i + 39 along the bottom strip, menuBarHeight tall.
            bounds.x = i * (240 / this.menuButtons.length);
            bounds.y = 320 - this.menuBarHeight;
            bounds.width = 240 / this.menuButtons.length;
            bounds.height = this.menuBarHeight;
            this.menuButtons[i] = new MenuButton(bounds);
            this.menuButtons[i].setImages(this.menuBarImages[i][0], this.menuBarImages[i][1], null, null);
            // Bar buttons start disabled; updateMenuVisibility enables them together with
            // menuBarShown.
            this.menuButtons[i].enabled = false;
            this.menuBarLayer.add(this.menuButtons[i]);
            ++i;
        }
        bounds.set(0, 0, 240, 320);
        this.commandLayer = new UiLayer(bounds);
        this.commandLayer.wrapAround = false;
        this.commandLayer.setListener(this);
        this.commandButtons = new MenuButton[5];
        i = 0;
        while (i < this.commandButtons.length) {
            this.commandButtons[i] = new MenuButton();
            // Button 0 uses the two ready images. Buttons 1..4 use row 1 of their column as the
            // first image and row 0 as the second and fourth.
            this.commandButtons[i].setImages(i == 0 ? this.readyButtonImages[0][0] : this.buttonImages[i - 1][1], i == 0 ? this.readyButtonImages[0][1] : this.buttonImages[i - 1][0], null, i == 0 ? this.readyButtonImages[0][1] : this.buttonImages[i - 1][0]);
            if (i > 0) {
                // Buttons 1 and 3 share the upper cell at (commandX, commandY), and buttons 2 and 4 the
                // lower one. repaintRegion(4) covers both cells.
                bounds.set(this.commandX, this.commandY + (i % 2 == 0 ? this.commandButtonHeight : 0), this.commandButtonWidth, this.commandButtonHeight);
                this.commandButtons[i].setBounds(bounds);
            }
            this.commandButtons[i].enabled = false;
            this.commandLayer.add(this.commandButtons[i]);
            ++i;
        }
        // The ready button is centered on the 240 x 320 screen, over the board.
        bounds.set((240 - this.readyButtonWidth) / 2, (320 - this.readyButtonHeight) / 2, this.readyButtonWidth, this.readyButtonHeight);
        this.commandButtons[0].setBounds(bounds);
        // The command layer is added before the menu-bar layer.
        this.hudOverlay.addLayer(this.commandLayer);
        this.hudOverlay.addLayer(this.menuBarLayer);
        this.okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
        this.cancelCommand = new Command("\u53d6\u6d88", Command.CANCEL, 2);
        this.initialized = true;
        return loaded;
    }

    public final void resetBoard() {
        // Also turns the countdown off, which reopens the blink and repaints the timer area.
        this.setTimerActive(false);
        this.paused = false;
        this.delayCount = 0;
        this.pieceSelected = false;
        this.setButtonsEnabled(false);
        this.turnEnded = false;
        int i = 0;
        // Clears all three opponent zones: x -1 hides a piece from drawPieces and findPieceOnMap,
        // and type -1 is the hidden-piece value.
        while (i < 25) {
            int zone = 0;
            while (zone < 3) {
                this.zonePositions[zone][i][0] = -1;
                this.zoneTypes[zone][i] = -1;
                ++zone;
            }
            ++i;
        }
        this.pieceSelected = false;
        this.cursorPos[0] = -1;
        this.cursorPos[1] = -1;
        this.selectedPos[0] = -1;
        this.selectedPos[1] = -1;
        this.blinkOn = true;
        this.gamePhase = 0;
        i = 0;
        // Own slots go back to their home cells with type -2, so drawPieces skips them until a
        // hand arrives.
        while (i < 25) {
            this.piecePositions[i][0] = homePositions[i][0];
            this.piecePositions[i][1] = homePositions[i][1];
            this.pieceTypes[i] = -2;
            ++i;
        }
        i = 0;
        while (i < 4) {
            // All four colors become unchosen and all revealed flags are removed.
            this.sideColors[i] = -1;
            this.flagPositions[i][0] = -1;
            ++i;
        }
        this.moveCount = 0;
        this.headquartersSide = 0;
        this.canMove = true;
        this.pickingColor = false;
        this.drawOfferCount = 0;
        this.drawOfferPending = false;
        // Hides the bar; updateMenuVisibility then disables its buttons and repaints the strip.
        this.menuBarShown = false;
        this.updateMenuVisibility();
        this.selectedIndex = -1;
        this.playerOut = false;
        this.currentSeat = 0;
        this.mineCount = 0;
    }

    public final boolean handleMessage(int code, Message message) {
        // Codes 0x8002C001, 0x8002C002 and 0x8002C005 carry table events, dealt hands and move
        // results. The decimal codes carry ready, lost, restored, color, layout, draw-offer and
        // score messages. Unknown codes are ignored, and the method returns true in every case.
        switch (code) {
            case 0x8002C001: {
                this.onTableEvent(message);
                break;
            }
            case 0x8002C002: {
                this.onHandDealt(message);
                break;
            }
            case 0x8002C005: {
                this.onMoveResult(message);
                break;
            }
            case 522: {
                this.onPlayerReady(message);
                break;
            }
            case 553: {
                this.onPlayerLost(message);
                break;
            }
            case 554: {
                this.onPlayerRestored(message);
                break;
            }
            case 180226: {
                this.onColorAssigned(message);
                break;
            }
            case 180227: {
                this.onLayout(message);
                break;
            }
            case 180233: {
                this.onDrawOffer(message);
                break;
            }
            case 180235: {
                this.onScoresReceived(message);
                break;
            }
        }
        return true;
    }

    private final void setTimerActive(boolean active) {
        // Starting resets the countdown but does not clear paused, so callers set paused
        // themselves afterwards. Stopping pauses, restarts the countdown and leaves the seat box
        // visible.
        if (active) {
            this.resetTimer();
            this.timerActive = true;
        } else {
            this.pauseTimer();
            this.timerActive = false;
            this.blinkOn = true;
        }
        this.repaintRegion(1);
    }

    private final void drawCountdown(Graphics graphics) {
        // Draws nothing for other seats' turns, and nothing in the first moment after a reset
        // while countdown still equals turnTime.
        if (!this.timerActive) return;
        if (this.currentSeat != 0) return;
        if (this.turnTime == this.countdown) return;
        graphics.setColor(0);
        // Blanks two digit widths, or three when turnTime exceeds 99. With turnTime 30 the black
        // area is 14 x 8 px at (32, 219).
        graphics.fillRect(this.timerBox[0], this.timerBox[1], this.turnTime > 99 ? this.timerBox[2] * 3 : this.timerBox[2] * 2, this.timerBox[3]);
        // A single digit goes in the units position, 7 px right when turnTime is above 10. With
        // turnTime 30 and countdown 7, digit 7 is drawn at x 39 from sheet x 49.
        if (this.countdown < 10) {
            Util.drawCell(this.timerBox[0] + (this.turnTime > 99 ? this.timerBox[2] * 2 : (this.turnTime > 10 ? this.timerBox[2] : 0)), this.timerBox[1], this.timerBox[2], this.timerBox[3], this.gameImages[10], this.timerBox[2] * this.countdown, 0, graphics, true);
            return;
        }
        // Two digits: with turnTime 30 and countdown 25, the 2 goes at x 32 and the 5 at x 39.
        if (this.countdown < 100) {
            Util.drawCell(this.timerBox[0] + (this.turnTime > 99 ? this.timerBox[2] : 0), this.timerBox[1], this.timerBox[2], this.timerBox[3], this.gameImages[10], this.timerBox[2] * (this.countdown / 10), 0, graphics, true);
            Util.drawCell(this.timerBox[0] + (this.turnTime > 99 ? this.timerBox[2] * 2 : (this.turnTime > 10 ? this.timerBox[2] : 0)), this.timerBox[1], this.timerBox[2], this.timerBox[3], this.gameImages[10], this.timerBox[2] * (this.countdown - this.countdown / 10 * 10), 0, graphics, true);
            return;
        }
        // Three digits, only reachable with turnTime above 99. Countdown 105 draws 1 at x 32, 0 at
        // x 39 and 5 at x 46.
        Util.drawCell(this.timerBox[0], this.timerBox[1], this.timerBox[2], this.timerBox[3], this.gameImages[10], this.timerBox[2] * (this.countdown / 100), 0, graphics, true);
        Util.drawCell(this.timerBox[0] + (this.turnTime > 99 ? this.timerBox[2] : 0), this.timerBox[1], this.timerBox[2], this.timerBox[3], this.gameImages[10], this.timerBox[2] * ((this.countdown - this.countdown / 100 * 100) / 10), 0, graphics, true);
        Util.drawCell(this.timerBox[0] + (this.turnTime > 99 ? this.timerBox[2] * 2 : (this.turnTime > 10 ? this.timerBox[2] : 0)), this.timerBox[1], this.timerBox[2], this.timerBox[3], this.gameImages[10], this.timerBox[2] * (this.countdown - this.countdown / 100 * 100 - (this.countdown - this.countdown / 100 * 100) / 10 * 10), 0, graphics, true);
    }

    public final void resetTimer() {
        synchronized (this.timerLock) {
            // Clearing lastTickTime makes the next onTick start a fresh second, so time from
            // before the reset is not counted.
            this.lastTickTime = 0L;
            this.tickRemainder = 0L;
            this.countdown = this.turnTime;
        }
    }

    public final void pauseTimer() {
        synchronized (this.timerLock) {
            // Pausing also restarts countdown at turnTime.
            this.paused = true;
            this.countdown = this.turnTime;
        }
    }

    public final void onTick(long now) {
        // The keep-alive runs whether or not the countdown is active, at most once per 59 s.
        if (now - this.lastKeepAliveTime > 59000L) {
            if (this.gameContext.network != null) {
                this.gameContext.network.keepAlive();
            }
            this.lastKeepAliveTime = now;
        }
        if (this.timerActive) {
            synchronized (this.timerLock) {
                if (0L == this.lastTickTime) {
                    this.lastTickTime = now;
                }
                // Adds the carried milliseconds. Ticks at 1000, 1600 and 2300 ms give elapsed 0,
                // then 600 (kept), then 700 + 600 = 1300: one second is counted and 300 is
                // carried.
                long elapsed = now - this.lastTickTime + this.tickRemainder;
                this.lastTickTime = now;
                if (elapsed < 1000L) {
                    this.tickRemainder = elapsed;
                    return;
                }
                int seconds = (int)(elapsed / 1000L);
                this.tickRemainder = elapsed % 1000L;
                // While paused, time still passes and is counted, but the countdown does not go
                // down.
                if (!this.paused) {
                    this.countdown -= seconds;
                }
                // The blink toggles once per counted second, and the whole screen is repainted
                // each time.
                if (this.gamePhase > 0) {
                    this.blinkOn = !this.blinkOn;
                    this.repaintRegion(-1);
                }
                // Runs under timerLock, so a reset from another thread cannot interleave with the
                // expiry check.
                this.checkTurnExpired();
            }
        }
        // A short repaint burst of a fixed 18 x 18 area, independent of the countdown.
        if (this.repaintTicks > 0) {
            --this.repaintTicks;
            this.repaint(40, 124, 18, 18);
        }
    }

    private final void checkTurnExpired() {
        // On expiry the countdown restarts at once. Observers stop here and never act on a
        // timeout.
        if (this.countdown <= 0) {
            this.countdown = this.turnTime;
            if (this.gameContext.isObserver) {
                return;
            }
            // turnEnded keeps onTurnTimeout to one call per turn, even if the restarted countdown
            // runs out again.
            if (!this.turnEnded) {
                this.onTurnTimeout();
            }
            this.turnEnded = true;
        }
        if (this.chatRequested) {
            this.repaintRegion(2);
        }
        if (this.timerActive) {
            this.repaintRegion(1);
        }
    }

    /**
     * In phases 2 and 3 the layout is rearranged and submitted only if it passes checkSetupValid.
     * In phase 5 a pending headquarters choice is sent. Otherwise a sub-code 64 report with the
     * running delayCount goes out, and after the fifth report the client waits 50 ms and returns
     * to the lobby.
     */
    public final void onTurnTimeout() {
        // Observers never act on a timeout. Phases other than 2, 3 and 5 only stop the countdown.
        if (!this.gameContext.isObserver) {
            Message message;
            switch (this.gamePhase) {
                case 2: 
                case 3: {
                    // The hand is rearranged by the placement rules first, so an unfinished layout
                    // is usually valid. If it still fails checkSetupValid, nothing is sent.
                    this.arrangeHand();
                    if (this.checkSetupValid() == 0) {
                        this.sendBoardSetup();
                    }
                    break;
                }
                case 5: {
                    if (this.headquartersSide != 0) {
                        this.sendHeadquarters();
                        break;
                    }
                    ++this.delayCount;
                    // Layout: 0x8002C001 at 0, 8 at 4, the running delay count at 8, sub-code 64
                    // at 12 and the own seat at 16.
                    message = new Message(20);
                    message.putInt(0, 0x8002C001);
                    message.putInt(4, 8);
                    message.putInt(8, this.delayCount);
                    message.putInt(12, 64);
                    message.putInt(16, this.players[0].seat);
                    this.gameContext.network.send(message, -1);
                    if (this.delayCount != 5) break;
                    try {
                        // The short sleep comes before leaving the table, after the fifth report
                        // has been queued.
                        Thread.sleep(50L);
                    }
                    catch (InterruptedException e) {
                    }
                    this.leaveTable();
                }
            }
            // The countdown stops after every timeout, so the next server event has to restart it.
            this.setTimerActive(false);
        }
    }

    public final void repaintRegion(int region) {
        // Region 1 is the timer digits, 2 the message icon corner, 4 both command cells and 5 the
        // bottom bar. Any other code, such as -1, repaints the full 240 x 320 screen.
        // serviceRepaints makes the repaint happen before returning.
        int x = 0;
        int y = 0;
        int width = 240;
        int height = 320;
        switch (region) {
            case 1: {
                x = this.timerBox[0];
                y = this.timerBox[1];
                width = this.timerBox[2] * 3;
                height = this.timerBox[3];
                break;
            }
            case 5: {
                x = 0;
                y = 320 - this.menuBarHeight;
                width = 240;
                height = this.menuBarHeight;
                break;
            }
            case 2: {
                x = 228;
                y = 0;
                width = 12;
                height = 12;
                break;
            }
            case 4: {
                x = this.commandX;
                y = this.commandY;
                width = this.commandButtonWidth;
                height = this.commandButtonHeight * 2;
                break;
            }
        }
        this.repaint(x, y, width, height);
        this.serviceRepaints();
    }

    public final void drawPieces(Graphics graphics) {
        // Own pieces are drawn in the own color and opponents' pieces in their seat's color. The
        // sprite source is column (type + 1) * 11 and row color * 11, so type 3 in color 2 comes
        // from (44, 22).
        int slot = 0;
        while (slot < 25) {
            int zone = 0;
            while (zone < 3) {
                // A piece cleared by a move result or defeat has x -1 and is skipped.
                if (this.zonePositions[zone][slot][0] != -1) {
                    Util.drawCell(this.zonePositions[zone][slot][0] * this.gridCell + this.boardOffsetX, this.zonePositions[zone][slot][1] * this.gridCell + this.boardOffsetY, this.pieceSize, this.pieceSize, this.gameImages[2], (this.zoneTypes[zone][slot] + 1) * this.pieceSize, this.sideColors[this.seatOfZone(zone)] * this.pieceSize, graphics, true);
                }
                ++zone;
            }
            // Own slots of type -2 are empty, either because a piece was removed or because no
            // hand has been dealt.
            if (this.pieceTypes[slot] > -2) {
                Util.drawCell(this.piecePositions[slot][0] * this.gridCell + this.boardOffsetX, this.piecePositions[slot][1] * this.gridCell + this.boardOffsetY, this.pieceSize, this.pieceSize, this.gameImages[2], (this.pieceTypes[slot] + 1) * this.pieceSize, this.sideColors[this.players[0].seat] * this.pieceSize, graphics, true);
            }
            ++slot;
        }
    }

    /**
     * menuBarShown shows or hides the whole bottom bar.
     */
    public final void updateMenuVisibility() {
        int i = 0;
        while (i < this.menuButtons.length) {
            this.menuButtons[i].enabled = this.menuBarShown;
            ++i;
        }
        // With the bar shown, its first button takes the selection and command selection is
        // cleared. With it hidden, the selection returns to the ready button when that is enabled.
        if (this.menuButtons[0].enabled) {
            this.menuBarLayer.select(this.menuButtons[0]);
            this.refreshMenu();
        } else {
            this.menuBarLayer.clearSelection();
            if (this.commandButtons[0].enabled) {
                this.commandLayer.select(this.commandButtons[0]);
            }
        }
        // The bar strip is repainted either way, so the change shows at once.
        this.repaintRegion(5);
    }

    /**
     * Only one prompt timer runs at a time: the old java.util.Timer is cancelled and a new one
     * created. The first firing comes after delay ms and later ones every second. onTimerFire only
     * looks at the sign of code.
     */
    public final void scheduleTimer(final int code, final long delay) {
        synchronized (this.promptTimerLock) {
            // Cancelling the old timer stops any firing still scheduled for the previous prompt.
            if (this.timer != null) {
                this.timer.cancel();
            }
            this.timer = new Timer();
            TimerTask timerTask = new TimerTask(){
                public final void run() {
                    // onTimerFire sets timer to null when the prompt ends. A task that fires after
                    // that does nothing.
                    if (MilitaryChessCanvas.this.timer != null) {
                        MilitaryChessCanvas.this.onTimerFire(code, delay);
                    }
                }
            };
            // A single firing is scheduled; onTimerFire schedules each next one itself through
            // scheduleTimer.
            this.timer.schedule(timerTask, delay);
        }
    }

    /**
     * Each firing with code > 0 takes one from promptCountdown. When the count reaches 0 the prompt
     * hides, and the next firing, one second later, runs handlePendingAction. scheduleTimer(4, 25)
     * shows 3 at 25 ms, reaches 0 at 3025 ms and runs the action at 4025 ms.
     */
    private final synchronized void onTimerFire(int code, long delay) {
        if (code > 0) {
            // promptCountdown can already be 0 when the OK button dismissed the prompt; it then
            // drops to -1 and takes the end path on the next firing.
            --this.promptCountdown;
            if (this.promptCountdown <= 0) {
                code = -1;
                this.promptActive = false;
            }
            // Each tick replaces the timer with a new one-second timer. A code of -1 makes the
            // next firing the final one.
            this.scheduleTimer(code, 1000L);
            this.repaint();
            this.serviceRepaints();
            return;
        }
        // The final firing stops the timer before running the pending action, then clears the
        // action and repaints everything.
        this.promptActive = false;
        this.timer.cancel();
        this.timer = null;
        this.handlePendingAction();
        this.pendingAction = 0;
        this.repaintRegion(-1);
    }

    public final void setButtonsEnabled(boolean enabled) {
        int i;
        // Observers get no command buttons at all, not even the ready button.
        if (this.gameContext.isObserver) {
            i = 0;
            while (i < 5) {
                this.commandButtons[i].enabled = false;
                ++i;
            }
            return;
        }
        // The ready button is enabled regardless of the argument; only buttons 1..4 follow it.
        this.commandButtons[0].enabled = true;
        i = 1;
        while (i < 5) {
            this.commandButtons[i].enabled = enabled;
            ++i;
        }
        this.repaintRegion(4);
    }

    public final int findPlayerIndex(int seat) {
        // Returns the local index whose real seat matches, or -1 when none does.
        int i = 0;
        while (i < 4) {
            if (this.players[i].seat == seat) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    public final void drawPrompt(Graphics graphics) {
        int[] size;
        int x;
        // The color picker shows four swatches 28 px apart, starting at x 71 and y 140.
        // onColorTap uses the same geometry.
        if (this.pickingColor) {
            x = (216 - this.gridCell * 7) / 2;
            int y = (284 - this.gridCell * 2) / 2;
            // Box height in quarter units: 28 / 4 + 4 = 11, plus 5 gives 16, so the grey box is
            // (16 - 1) * 4 = 60 px tall from y 128.
            int heightUnits = this.gridCell * 2 / 4 + 4;
            int boxUnits = heightUnits + 5;
            graphics.setColor(0xCCCCCC);
            graphics.fillRect(x, y, 12 + 4 * this.gridCell * 2, (boxUnits - 1) * 4);
            int color = 0;
            while (color < 4) {
                Util.drawCell(x + 12 + color * this.gridCell * 2, y + 8 + 4, this.pieceSize, this.pieceSize, this.gameImages[2], this.pieceSize, color * this.pieceSize, graphics, true);
                if (color == this.pickedColor) {
                    graphics.setColor(0xFDFD49);
                    graphics.drawRect(x + 12 + color * this.gridCell * 2, y + 8 + 4, this.pieceSize + 1, this.pieceSize + 1);
                }
                ++color;
            }
            // The OK button is drawn at (105, 162) from sheet x 60; the hit box is one pixel up
            // and left at (104, 161).
            Util.drawCell(105, y + 16 + 4 + this.gridCell, 30, 16, Dialog.buttonsImage, 60, 0, graphics, true);
            this.buttonHitBoxes[0] = 104;
            this.buttonHitBoxes[1] = y + 16 + 4 + this.gridCell - 1;
            // The countdown is drawn only below 1000, next to the OK button.
            if (this.promptCountdown < 1000) {
                graphics.setColor(0xFF0000);
                graphics.drawString(String.valueOf(this.promptCountdown), 141, y + 16 + 4 + this.gridCell, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        // An empty text shows nothing, not even a button.
        if (this.promptText.length() < 1) return;
        size = new int[]{0, 0};
        // measureText fills size with the box width and height in quarter pixels and, for long
        // text, fills lineBreaks.
        this.measureText(Fonts.font.stringWidth(this.promptText), size);
        // Centers the box in quarter-pixel units. A 33-unit wide single line with lineHeight 5
        // gives x (240 - 156) / 2 = 42, y (320 - 56) / 2 = 132, and a 160 x 56 box.
        x = (240 - (size[0] + 6) * 4) / 2;
        int y = (320 - (size[1] + 4 + 5) * 4) / 2;
        graphics.setColor(0xCCCCCC);
        graphics.fillRect(x, y, (size[0] + 6 + 1) * 4, (size[1] + 4 + 5) * 4);
        graphics.setColor(0xDF0826);
        // A height other than one line means measureText wrapped the text, so each lineBreaks
        // segment is drawn lineHeight * 4 px lower than the one before.
        if (this.lineHeight != size[1]) {
            int line = 1;
            while (line < 20) {
                if (this.lineBreaks[line] != 0) {
                    graphics.drawString(this.promptText.substring(this.lineBreaks[line - 1], this.lineBreaks[line]), x + 12, y + 8 + (line - 1) * this.lineHeight * 4, Graphics.TOP | Graphics.LEFT);
                }
                ++line;
            }
        } else {
            graphics.drawString(this.promptText, x + 12, y + 8, Graphics.TOP | Graphics.LEFT);
        }
        // Two buttons sit on the row (size[1] + 4) * 4 px below the box top, one at the left inset
        // and one at the right. Their positions are stored for hitTestButton.
        if (this.promptHasButtons) {
            Util.drawCell(x + 12, y + (size[1] + 4) * 4, 30, 16, Dialog.buttonsImage, 0, 0, graphics, true);
            Util.drawCell(x + (size[0] + 3) * 4 - 30, y + (size[1] + 4) * 4, 30, 16, Dialog.buttonsImage, 30, 0, graphics, true);
            this.buttonHitBoxes[0] = x + 12;
            this.buttonHitBoxes[1] = y + (size[1] + 4) * 4;
            this.buttonHitBoxes[2] = x + (size[0] + 3) * 4 - 30;
            this.buttonHitBoxes[3] = y + (size[1] + 4) * 4;
            graphics.setColor(0xFDFD49);
            if (this.promptChecked) {
                graphics.drawRect(x + 12 - 1, y + (size[1] + 4) * 4 - 1, 32, 18);
                graphics.drawRect(x + 12, y + (size[1] + 4) * 4, 30, 16);
            } else {
                graphics.drawRect(x + (size[0] + 3) * 4 - 30 - 1, y + (size[1] + 4) * 4 - 1, 32, 18);
                graphics.drawRect(x + (size[0] + 3) * 4 - 30, y + (size[1] + 4) * 4, 30, 16);
            }
        } else {
            // Without buttons a single OK button is drawn at x 105 on the same row.
            Util.drawCell(105, y + (size[1] + 4) * 4, 30, 16, Dialog.buttonsImage, 60, 0, graphics, true);
            this.buttonHitBoxes[0] = 105;
            this.buttonHitBoxes[1] = y + (size[1] + 4) * 4;
        }
        graphics.setColor(0x0000FF);
        // The countdown is right-aligned so that it ends at x + size[0] * 4 + 24. In the example
        // above that is x 198 on row 168.
        graphics.drawString(String.valueOf(this.promptCountdown), x + size[0] * 4 + 24 - Fonts.font.stringWidth(String.valueOf(this.promptCountdown)), y + (size[1] + 4) * 4, Graphics.TOP | Graphics.LEFT);
    }

    /*
     * Computes the prompt size in quarter pixels and the line breaks of the prompt text;
     * text between full-width brackets is kept on one line where possible.
     */
    public final void measureText(int width, int[] size) {
        // Only text wider than wrapWidth (200 px) is wrapped; the box is then fixed at 50 units
        // (200 px) wide.
        if (width > this.wrapWidth) {
            int i = 0;
            while (i < 20) {
                this.lineBreaks[i] = 0;
                ++i;
            }
            size[0] = this.wrapWidth / 4;
            size[1] = this.lineHeight;
            int lineWidth = 0;
            int bracketStart = 0;
            int bracketWidth = 0;
            boolean inBracket = false;
            i = 0;
            while (i < this.promptText.length()) {
                // An opening bracket starts a group whose width builds up in bracketWidth. A
                // closing bracket adds its own width and ends the group.
                if (this.promptText.substring(i, i + 1).compareTo("\uff3b") == 0) {
                    inBracket = true;
                    bracketStart = i;
                } else if (this.promptText.substring(i, i + 1).compareTo("\uff3d") == 0) {
                    if (inBracket) {
                        bracketWidth += Fonts.font.stringWidth(this.promptText.substring(i, i + 1));
                    }
                    inBracket = false;
                }
                if (inBracket) {
                    bracketWidth += Fonts.font.stringWidth(this.promptText.substring(i, i + 1));
                    // If the group so far, plus a closing bracket, would not fit on the line, the
                    // break goes at the group's start. The group's width then becomes the new
                    // line's width.
                    if (lineWidth + bracketWidth + Fonts.font.stringWidth("\uff3d") >= this.wrapWidth) {
                        size[1] += this.lineHeight;
                        int line = 1;
                        while (line < 20) {
                            if (this.lineBreaks[line] == 0) {
                                this.lineBreaks[line] = bracketStart;
                                break;
                            }
                            ++line;
                        }
                        inBracket = false;
                        bracketStart = 0;
                        lineWidth = bracketWidth;
                        bracketWidth = 0;
                    }
                } else {
                    // Outside a group, characters add their own width. The first character after a
                    // group adds the whole group width instead.
                    if (bracketWidth == 0) {
                        lineWidth += Fonts.font.stringWidth(this.promptText.substring(i, i + 1));
                    } else {
                        lineWidth += bracketWidth;
                        bracketWidth = 0;
                    }
                    // A line reaching 200 px starts a new line at the current character.
                    if (lineWidth >= this.wrapWidth) {
                        size[1] += this.lineHeight;
                        inBracket = false;
                        int line = 1;
                        while (line < 20) {
                            if (this.lineBreaks[line] == 0) {
                                this.lineBreaks[line] = bracketWidth == 0 ? i : bracketStart;
                                break;
                            }
                            ++line;
                        }
                        bracketStart = 0;
                        lineWidth = bracketWidth;
                        bracketWidth = 0;
                    }
                }
                ++i;
            }
            // After the loop, the text length goes into the first free break entry past 0, so the
            // last line ends at the end of the text.
            i = 1;
            while (i < 20) {
                if (this.lineBreaks[i] == 0) {
                    this.lineBreaks[i] = this.promptText.length();
                    return;
                }
                ++i;
            }
            return;
        }
        // Short text is one line wide enough for itself, rounded up to whole units: width 130
        // gives 33 units.
        int units = width / 4;
        if (width % 4 != 0) {
            ++units;
        }
        size[0] = units;
        size[1] = this.lineHeight;
    }

    /**
     * Runs when a prompt times out. A color or headquarters choice in progress is sent first,
     * whatever pendingAction holds. pendingAction 2 answers another player's request with
     * promptChecked as 1 or 0. Codes 3 and 4 send only when promptChecked is set, and askSurrender and
     * askDraw clear it, so letting those prompts run out sends nothing. Code 5 only
     * clears.
     */
    public final void handlePendingAction() {
        if (this.gameContext.isObserver) {
            return;
        }
        if (this.loadingHistory) {
            return;
        }
        // A color or headquarters choice still open at timeout is sent with the current pick, and
        // nothing else happens.
        if (this.pickingColor) {
            this.sendColor(this.pickedColor);
            return;
        }
        if (this.headquartersSide != 0) {
            this.sendHeadquarters();
            return;
        }
        if (this.pendingAction == 0) {
            return;
        }
        if (this.pendingAction == 5) {
            this.pendingAction = 0;
            return;
        }
        if (this.pendingAction == 2) {
            // Draw reply layout: 0x8002C009 at 0, 4 at 4, the answer at 8 and the own seat at 12.
            // pointerReleased sends the same layout when a button is tapped.
            Message message = new Message(16);
            message.putInt(0, 0x8002C009);
            message.putInt(4, 4);
            message.putInt(12, this.players[0].seat);
            message.putInt(8, this.promptChecked ? 1 : 0);
            this.gameContext.network.send(message, -1);
        } else if (this.promptChecked) {
            Message message = new Message(12);
            // Sending a draw offer or surrender pauses the countdown while the server answers.
            this.paused = true;
            if (this.pendingAction == 3) {
                this.drawOfferPending = true;
                ++this.drawOfferCount;
                this.setButtonEnabled(3, false);
                message.putInt(0, 180233);
            } else if (this.pendingAction == 4) {
                this.playerOut = true;
                message.putInt(0, 180231);
            }
            message.putInt(4, 4);
            message.putInt(8, this.players[0].seat);
            this.gameContext.network.send(message, -1);
        }
        this.pendingAction = 0;
    }

    public final void refreshMenu() {
        // Only the command layer's selection is cleared; button states are left alone.
        this.commandLayer.clearSelection();
    }

    private final void openSettings() {
        String[] labels = new String[]{"\u5f00\u542f\u58f0\u97f3", "\u5c4f\u853d\u804a\u5929\u6d88\u606f", "\u5339\u914d\u540e\u81ea\u52a8\u4e3e\u624b"};
        this.settingsForm = null;
        if (null == this.settingsForm) {
            this.settingsForm = new Form("\u6e38\u620f\u8bbe\u7f6e");
            // The three entries are toggled independently (Choice.MULTIPLE).
            this.settingsChoices = new ChoiceGroup(null, Choice.MULTIPLE, labels, null);
            this.settingsForm.append(this.settingsChoices);
            this.settingsForm.addCommand(this.cancelCommand);
            this.settingsForm.addCommand(this.okCommand);
            this.settingsForm.setCommandListener(this);
        }
        // Box 0 mirrors soundOn, box 1 is ticked when chat is off, and box 2 mirrors autoReady.
        this.settingsChoices.setSelectedIndex(0, Prefs.soundOn);
        this.settingsChoices.setSelectedIndex(1, !Util.settings.chatEnabled);
        this.settingsChoices.setSelectedIndex(2, Util.settings.autoReady);
        this.display.setCurrent(this.settingsForm);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Only the settings form's commands are handled. Cancel and OK both return to this canvas,
        // and only OK saves.
        if (displayable != this.settingsForm) return;
        if (command == this.okCommand) {
            this.saveSettings();
        }
        Util.app.display.setCurrent(this);
    }

    private final void saveSettings() {
        Prefs.soundOn = this.settingsChoices.isSelected(0);
        // Box 1 means chat off, so its value is inverted. The context is told only when the
        // setting actually changes.
        boolean chatEnabled = !this.settingsChoices.isSelected(1);
        if (Util.settings.chatEnabled != chatEnabled) {
            Util.settings.chatEnabled = chatEnabled;
            if (!chatEnabled) {
                this.chatRequested = false;
            }
            this.gameContext.setChatAllowed(chatEnabled);
        }
        Util.settings.autoReady = this.settingsChoices.isSelected(2);
    }

    /**
     * Dispatches on the dialog code: 1 exit confirm, 7 forced exit, 20050225 the alert from
     * showMessage, and 814 or 10 return to the canvas on Dialog.ID_OK.
     */
    public final void onKeyResponse(int key, int code) {
        Message message;
        // Code 1 leaves the table on any key except ID_BACK, which returns to the canvas.
        if (code == 1) {
            if (key == Dialog.ID_BACK) {
                this.display.setCurrent(this);
                return;
            }
            this.leaveTable();
            return;
        }
        if (code == 7) {
            if (key != Dialog.ID_EXIT) {
                this.display.setCurrent(this);
                return;
            }
            // A confirmed forced exit sends message 515 with a zero length field before leaving.
            // During phase 0 nothing happens.
            if (this.gamePhase > 0) {
                message = new Message(8);
                message.putInt(0, 515);
                message.putInt(4, 0);
                this.gameContext.network.send(message, -1);
                this.leaveTable();
                return;
            }
        } else {
            if (code == 20050225) {
                this.leaveTable();
                return;
            }
            if (code == 814) {
                if (key == Dialog.ID_OK) {
                    Util.app.display.setCurrent(this);
                    return;
                }
            } else if (code == 10 && key == Dialog.ID_OK) {
                Util.app.display.setCurrent(this);
            }
        }
    }

    public final void showMessage(int code, String text) {
        // Every message shows an alert with code 20050225, so dismissing it leaves the table.
        Util.showAlert("\u63d0\u793a", text, this, 20050225);
    }

    public final void onPlayerLost(Message message) {
        int i = 0;
        while (i < 4) {
            // Compares the 20-byte name at offset 8 with each local player. Every match gets
            // status 4, which paint shows with the second status icon.
            if (this.players[i].name.compareTo(message.getString(8, 20)) == 0) {
                this.players[i].status = 4;
            }
            ++i;
        }
        this.repaintRegion(-1);
    }

    public final void onPlayerRestored(Message message) {
        int i = 0;
        while (i < 4) {
            // Same name match as onPlayerLost, putting matching players back to status 1 with no
            // icon.
            if (this.players[i].name.compareTo(message.getString(8, 20)) == 0) {
                this.players[i].status = 1;
            }
            ++i;
        }
        this.repaintRegion(-1);
    }

    public final int seatOffset(int seat) {
        // Turns a real seat into a local index, with the own seat giving 0. With own seat 2, seat
        // 1 gives (4 - 2 + 1) % 4 = 3.
        return (4 - this.players[0].seat + seat) % 4;
    }

    /**
     * Maps a zone index 0..2 back to a real seat; this is the inverse of zoneOfSeat.
     */
    public final int seatOfZone(int zone) {
        return (this.players[0].seat + zone - 3 + 4) % 4;
    }

    public final int zoneOfSeat(int seat) {
        // The own seat gives 3, which is not a valid zone, and seats after it give 0..2. With own
        // seat 2, seat 1 gives (3 + 1 - 2 + 4) % 4 = 2, matching local index 3.
        return (3 + seat - this.players[0].seat + 4) % 4;
    }

    public final void sendReady() {
        // The ready button is disabled before the request is sent.
        this.setButtonEnabled(0, false);
        Message message = new Message(32);
        message.putInt(0, 522);
        message.putInt(4, 24);
        // Ready layout: 522 at 0, 24 at 4, the context's first player name bytes from 8 and the
        // own seat at 28.
        message.putBytes(8, this.gameContext.players[0].name.getBytes(), this.gameContext.players[0].name.getBytes().length);
        message.putInt(28, this.players[0].seat);
        this.gameContext.network.send(message, -1);
    }

    public final void onPlayerReady(Message message) {
        // Reads the real seat from offset 28, as sendReady writes it, and marks that local player
        // as ready (status 2).
        int index = this.seatOffset(message.getInt(28));
        this.players[index].status = 2;
        int seatBox = (index + 3) % 4;
        if (seatBox == 3) {
            this.setButtonEnabled(0, false);
        }
        if (index == 0) {
            this.setButtonEnabled(0, false);
        }
        // Repaints the seat box plus the 2 px to its left where the status icon sits.
        this.repaint(this.seatPositions[seatBox][0] - 2, this.seatPositions[seatBox][1], this.seatBoxSize + 4, 20);
        this.serviceRepaints();
    }

    public final void sendColor(int color) {
        // Clearing pickingColor first stops handlePendingAction and the OK button from sending the
        // color again.
        this.pickingColor = false;
        Message message = new Message(16);
        message.putInt(0, 180226);
        message.putInt(4, 8);
        message.putInt(8, this.players[0].seat);
        message.putInt(12, color);
        this.gameContext.network.send(message, -1);
    }

    /**
     * The sub-code is at offset 12 and the real seat at 16; index is that seat's local index. Board
     * positions for sub-codes 8 and 80 are two shorts, y at 16 and x at 18, the order
     * sendHeadquarters writes.
     */
    public final void onTableEvent(Message message) {
        // Local index of the seat named at offset 16; several sub-codes use it for the prompt
        // text.
        int index = this.seatOffset(message.getInt(16));
        int[] pos = new int[2];
        int i;
        switch (message.getInt(12)) {
            // Sub-code 1 is a color choice turn and only counts in phase 1. The named seat gets
            // the picker if it is this player; otherwise the countdown runs paused.
            case 1: {
                if (this.gamePhase == 1) {
                    i = 0;
                    while (i < 4) {
                        // Runs while any color is unassigned. findFreeColor preselects the lowest
                        // free color for the picker.
                        if (this.sideColors[i] == -1 && this.turnTime != 12) {
                            this.findFreeColor();
                            this.currentSeat = this.seatOffset(message.getInt(16));
                            if (this.currentSeat == 0 && !this.gameContext.isObserver) {
                                this.selectedIndex = -1;
                                this.promptHasButtons = false;
                                this.promptActive = true;
                                this.promptCountdown = 12;
                                this.pendingAction = 0;
                                this.pickingColor = true;
                                this.scheduleTimer(this.promptCountdown, 25L);
                                return;
                            }
                            this.setTimerActive(true);
                            this.paused = this.currentSeat != 0;
                            this.turnEnded = false;
                            return;
                        }
                        ++i;
                    }
                    return;
                }
                break;
            }
            // Sub-code 2 starts a move turn with 30 s. Other seats' turns run paused with canMove
            // cleared.
            case 2: {
                this.selectedIndex = -1;
                this.currentSeat = this.seatOffset(message.getInt(16));
                this.turnTime = 30;
                this.setTimerActive(true);
                this.paused = true;
                this.canMove = false;
                if (this.currentSeat == 0) {
                    ++this.moveCount;
                    this.pieceSelected = false;
                    this.paused = false;
                    this.turnEnded = false;
                    this.cursorPos[0] = this.selectedPos[0];
                    this.cursorPos[1] = this.selectedPos[1];
                    // The cursor starts on the destination of the last reported move. On the first
                    // move, or when there is none, it starts at (6, 11), the front-left cell of
                    // the own arm.
                    if (this.moveCount == 1 || this.cursorPos[0] == -1) {
                        this.cursorPos[0] = 6;
                        this.cursorPos[1] = 11;
                    }
                    this.selectedPos[0] = -1;
                    this.selectedPos[1] = -1;
                    this.canMove = true;
                    // Surrender becomes available from the 16th own turn, and a draw offer while
                    // fewer than three have been sent.
                    if (this.moveCount > 15) {
                        this.setButtonEnabled(4, true);
                    }
                    if (this.drawOfferCount < 3) {
                        this.setButtonEnabled(3, true);
                        return;
                    }
                    break;
                }
                // During other seats' turns, draw and surrender are disabled without a repaint.
                this.commandButtons[3].enabled = false;
                this.commandButtons[4].enabled = false;
                return;
            }
            case 3: {
                if (this.gameContext.isObserver) {
                    return;
                }
                // Only the named seat chooses a headquarters. headquartersSide starts at 1 (column 7),
                // so a timeout still sends a choice.
                if (message.getInt(16) == this.players[0].seat) {
                    this.headquartersSide = 1;
                    this.setTimerActive(false);
                    this.promptHasButtons = false;
                    this.promptActive = true;
                    this.promptCountdown = 15;
                    this.promptText = "\u9009\u62e9\u4e00\u4e2a\u5927\u672c\u8425\u5347\u8d77\u519b\u65d7\u3002\u7ea2\u8272\u9009\u62e9\u6846\u4ee3\u8868\u9009\u5b9a\u7684\u4f4d\u7f6e\u3002";
                    this.scheduleTimer(this.promptCountdown, 25L);
                    return;
                }
                this.canMove = false;
                return;
            }
            // Sub-code 5 reports a refused draw. A local offerer gets the countdown back.
            // Observers, and everyone in phase 6, drop the open prompt.
            case 5: {
                if (!this.gameContext.isObserver && this.gamePhase != 6) {
                    if (this.drawOfferIndex == 0) {
                        this.paused = false;
                    }
                } else {
                    this.promptActive = false;
                    this.promptCountdown = 0;
                    this.pendingAction = 0;
                }
                // When the refusal came from another seat, a four-second prompt with its name
                // appears and the draw button comes back if the limit allows.
                if (index != 0) {
                    this.promptHasButtons = false;
                    this.promptActive = true;
                    this.promptCountdown = 4;
                    this.promptText = "[" + this.players[index].name + "]" + "\u62d2\u7edd\u548c\u68cb\u3002";
                    this.scheduleTimer(this.promptCountdown, 25L);
                    if (this.canMove && this.drawOfferCount < 3) {
                        this.setButtonEnabled(3, true);
                    }
                }
                // Board moves stay blocked while drawOfferPending is set, so clearing it here
                // reopens them.
                this.drawOfferPending = false;
                return;
            }
            case 6: {
                if (!this.gameContext.isObserver) return;
                break;
            }
            case 7: {
                return;
            }
            // Sub-code 8 reveals a piece: the cell comes as two shorts, and the type arrives as
            // text through Util.readString. Only another player's piece is updated.
            case 8: {
                pos[1] = message.getShort(16);
                pos[0] = message.getShort(18);
                this.rotateToSeat(pos, this.players[0].seat, 3);
                int piece;
                if ((piece = this.findPieceAt(pos[0], pos[1], true)) > 99) {
                    this.zoneTypes[piece / 100 - 1][piece % 100] = Integer.parseInt(Util.readString(message.getInt(8)));
                }
                this.repaintRegion(-1);
                return;
            }
            // Sub-code 9 reports a defeated seat: y at 16 is the reason and x at 18 is the seat,
            // passed in that order.
            case 9: {
                this.onPlayerDefeated(message.getShort(18), message.getShort(16));
                return;
            }
            case 10: {
                try {
                    // If the text does not parse, index keeps the local index computed above.
                    index = Integer.parseInt(Util.readString(message.getInt(8)));
                }
                catch (Exception e) {
                }
                // The reason for showOutcome comes from offset 16 here, not a seat.
                this.showOutcome(message.getInt(16), index);
                return;
            }
            // Sub-code 16 begins a new color round: all colors and statuses are reset and the
            // phase becomes 1.
            case 16: {
                this.setButtonEnabled(1, false);
                this.selectedIndex = -1;
                i = 0;
                while (i < 4) {
                    this.sideColors[i] = -1;
                    this.players[i].status = 1;
                    ++i;
                }
                this.gamePhase = 1;
                this.repaintRegion(-1);
                return;
            }
            // Sub-code 32 starts play (phase 5) with no cursor or selection and the move count at
            // zero.
            case 32: {
                this.gamePhase = 5;
                this.selectedPos[0] = -1;
                this.selectedPos[1] = -1;
                this.cursorPos[0] = -1;
                this.cursorPos[1] = -1;
                this.selectedIndex = -1;
                this.pieceSelected = false;
                this.moveCount = 0;
                return;
            }
            case 48: {
                // Sub-code 48 switches the loading-history screen on or off.
                this.loadingHistory = message.getInt(16) != 0;
                this.repaintRegion(-1);
                return;
            }
            // Sub-code 64 shows another player's delay report, taking the count from text.
            case 64: {
                this.promptHasButtons = false;
                this.promptActive = true;
                this.promptCountdown = 4;
                this.promptText = "[" + this.players[index].name + "]\u884c\u52a8\u8fdf\u7f13\uff0c\u7b2c" + Integer.parseInt(Util.readString(message.getInt(8))) + "\u6b21\u5ef6\u8bef\u6218\u673a\u3002(\u7d2f\u8ba15\u6b21\u5c06\u88ab\u5224\u4e3a\u5f3a\u9000)";
                this.pendingAction = 0;
                this.scheduleTimer(this.promptCountdown, 25L);
                return;
            }
            // Sub-code 80 records a revealed flag cell for the seat given as text at offset 8,
            // turned into local coordinates.
            case 80: {
                pos[1] = message.getShort(16);
                pos[0] = message.getShort(18);
                i = this.seatOffset(Integer.parseInt(Util.readString(message.getInt(8))));
                this.rotateToSeat(pos, this.players[0].seat, 3);
                this.flagPositions[i][0] = pos[0];
                this.flagPositions[i][1] = pos[1];
                break;
            }
        }
    }

    public final void onColorAssigned(Message message) {
        // The color is stored by real seat. Only the own seat's assignment changes the phase.
        this.sideColors[message.getInt(8)] = message.getInt(12);
        if (this.seatOffset(message.getInt(8)) == 0) {
            this.selectedIndex = -1;
            this.currentSeat = 0;
            this.pickingColor = false;
            this.promptActive = false;
            this.promptCountdown = 0;
            // Assigning the own color closes the picker and starts the 106-second arrangement
            // countdown in phase 2.
            this.turnTime = 106;
            this.setTimerActive(true);
            this.paused = false;
            this.turnEnded = false;
            this.gamePhase = 2;
        }
    }

    /**
     * Reads 25 types as ints from offsets 12..108, then sorts them in descending order so types
     * 11, 10 and 9 come first. weakHand stays true only when no piece is of type 6, 7 or 8 and at
     * most one is of type 9; types 10 and 11 are ignored. When it stays true, commandButtons[2] is
     * enabled.
     */
    public final void onHandDealt(Message message) {
        this.gamePhase = 3;
        int i = 12;
        // Reads 25 ints from offsets 12 to 108, one type per slot.
        while (i < 112) {
            this.pieceTypes[(i - 12) / 4] = message.getInt(i);
            i += 4;
        }
        i = 0;
        // Selection sort: each pass swaps the largest remaining type into slot i.
        while (i < 24) {
            int max = i;
            int j = i + 1;
            while (j < 25) {
                if (this.pieceTypes[max] < this.pieceTypes[j]) {
                    max = j;
                }
                ++j;
            }
            if (max != i) {
                int type = this.pieceTypes[i];
                this.pieceTypes[i] = this.pieceTypes[max];
                this.pieceTypes[max] = type;
            }
            ++i;
        }
        i = 0;
        this.weakHand = true;
        int slot = 0;
        // The scan stops at the first piece that rules out weakHand; since the array is sorted,
        // types 10 and 11 come first and are skipped.
        while (slot < 25) {
            if (this.pieceTypes[slot] < 10) {
                if (this.pieceTypes[slot] == 9) {
                    if (++i > 1) {
                        this.weakHand = false;
                        break;
                    }
                } else if (this.pieceTypes[slot] > 5) {
                    this.weakHand = false;
                    break;
                }
            }
            ++slot;
        }
        if (this.weakHand) {
            this.setButtonEnabled(2, true);
        }
        // The hand is rearranged before commandButtons[1] is enabled, so the first layout shown
        // has already been arranged.
        this.arrangeHand();
        // Arrangement starts with the cursor on (6, 11) and nothing selected.
        this.cursorPos[0] = 6;
        this.cursorPos[1] = 11;
        this.selectedIndex = -1;
        this.setButtonEnabled(1, true);
        this.repaintRegion(-1);
    }

    /**
     * Rearranges the hand for checkSetupValid's placement rules, both when a hand arrives and when
     * arrangement time runs out. Type 11 pieces go to mineSlots: the first five when there are
     * five or fewer, all twelve when there are more. Type 10 pieces go to bombSlots, and one
     * type 9 goes to slot 1.
     */
    public final void arrangeHand() {
        int i;
        // The flag and bomb markers start at 1 and drop to 0 when a type 9 or type 10 is found;
        // they decide whether those passes run.
        int mines = 0;
        int noFlag = 1;
        int noBomb = 1;
        i = 0;
        while (i < 25) {
            if (this.pieceTypes[i] == 11) {
                ++mines;
            }
            if (this.pieceTypes[i] == 9 && noFlag != 0) {
                noFlag = 0;
            }
            if (this.pieceTypes[i] == 10 && noBomb != 0) {
                noBomb = 0;
            }
            ++i;
        }
        // mineCount holds the number of type 11 pieces. checkSetupValid reads it, and the
        // swaps in handleCellTap leave it unchanged.
        this.mineCount = mines;
        int[] mineTargets;
        int slotCount;
        // More than five type 11 pieces may use all 12 mine slots; five or fewer use only the
        // first five, which lie in rows 16 and 15.
        if (mines > 5) {
            mineTargets = new int[mineSlots.length];
            slotCount = mineSlots.length;
        } else {
            mineTargets = new int[5];
            slotCount = 5;
        }
        i = 0;
        while (i < slotCount) {
            mineTargets[i] = mineSlots[i];
            ++i;
        }
        int[] bombTargets = new int[bombSlots.length];
        i = 0;
        while (i < bombSlots.length) {
            bombTargets[i] = bombSlots[i];
            ++i;
        }
        // A type 11 not in a target slot swaps with the first target not holding type 11. With
        // mines in slots 0, 1, 2 after sorting, slot 1 swaps with slot 4, giving mines at 0, 2 and
        // 4.
        if (mines > 0) {
            i = 0;
            while (i < 25) {
                if (this.pieceTypes[i] == 11) {
                    int k = 0;
                    while (k < mineTargets.length) {
                        if (mineTargets[k] == i) break;
                        ++k;
                    }
                    if (k >= mineTargets.length) {
                        k = 0;
                        while (k < mineTargets.length) {
                            if (mineTargets[k] != -1 && this.pieceTypes[mineTargets[k]] != 11) {
                                this.pieceTypes[i] = this.pieceTypes[mineTargets[k]];
                                this.pieceTypes[mineTargets[k]] = 11;
                                break;
                            }
                            ++k;
                        }
                    }
                    // Counts off each type 11 piece met, including those already in place, and
                    // stops once more have been met than were counted.
                    --mines;
                    if (mines < 0) break;
                }
                ++i;
            }
        }
        // Every type 10 piece outside bombSlots moves into one, including pieces that
        // checkSetupValid would accept where they stood. These slots (13..19) do not overlap the
        // mineSlots values (0..12), so this pass leaves the type 11 pieces in place.
        if (noBomb == 0) {
            i = 0;
            while (i < 25) {
                if (this.pieceTypes[i] == 10) {
                    int k = 0;
                    while (k < bombTargets.length) {
                        if (bombTargets[k] == i) break;
                        ++k;
                    }
                    if (k >= bombTargets.length) {
                        k = 0;
                        while (k < bombTargets.length) {
                            if (this.pieceTypes[bombTargets[k]] != 10) {
                                this.pieceTypes[i] = this.pieceTypes[bombTargets[k]];
                                this.pieceTypes[bombTargets[k]] = 10;
                                break;
                            }
                            ++k;
                        }
                    }
                }
                ++i;
            }
        }
        // One type 9 is swapped into slot 1, the left headquarters (7, 16). The others stay where
        // they are.
        if (noFlag != 0) return;
        i = 0;
        while (i < 25) {
            if (this.pieceTypes[i] == 9 && i != 1) {
                this.pieceTypes[i] = this.pieceTypes[1];
                this.pieceTypes[1] = 9;
                return;
            }
            ++i;
        }
    }

    public final void handleCellTap() {
        int slot;
        // With a slot picked, tapping it again cancels the pick. Tapping another home cell swaps
        // the two types and puts the cursor back on the first cell.
        if (this.pieceSelected) {
            if (this.cursorPos[0] == this.selectedPos[0] && this.cursorPos[1] == this.selectedPos[1]) {
                this.pieceSelected = false;
                this.selectedPos[0] = -1;
                this.selectedPos[1] = -1;
                return;
            }
            slot = 0;
            while (slot < 25) {
                // Only the types swap; piecePositions stay fixed at the home cells. Any layout can
                // be built this way, and checkSetupValid judges it on submit.
                if (homePositions[slot][0] == this.cursorPos[0] && homePositions[slot][1] == this.cursorPos[1]) {
                    int type = this.pieceTypes[slot];
                    this.pieceTypes[slot] = this.pieceTypes[this.selectedPieceIndex];
                    this.pieceTypes[this.selectedPieceIndex] = type;
                    this.pieceSelected = false;
                    this.cursorPos[0] = this.selectedPos[0];
                    this.cursorPos[1] = this.selectedPos[1];
                    this.selectedPos[0] = -1;
                    this.selectedPos[1] = -1;
                    return;
                }
                ++slot;
            }
            // A tap outside the home arm while a slot is picked does nothing.
            return;
        }
        slot = 0;
        // With nothing picked, a home cell becomes the pick, whatever its type.
        while (slot < 25) {
            if (homePositions[slot][0] == this.cursorPos[0] && homePositions[slot][1] == this.cursorPos[1]) {
                this.pieceSelected = true;
                this.selectedPos[0] = this.cursorPos[0];
                this.selectedPos[1] = this.cursorPos[1];
                this.selectedPieceIndex = slot;
                return;
            }
            ++slot;
        }
    }

    /**
     * Returns 0 when the layout is valid. Otherwise: 1 for a type 11 piece beyond slot 9 while
     * mineCount is below 5, 2 for one beyond slot 12, 3 for a type 10 piece in slots 20..24,
     * and 4 when a type 9 piece exists but neither slot 1 nor slot 3 holds one.
     */
    public final byte checkSetupValid() {
        // Checks slots in order and returns the first failure. Examples: mineCount 4 with a type
        // 11 in slot 10 gives 1; mineCount 6 with one in slot 13 gives 2; a type 10 in slot 22
        // gives 3; a type 9 in slot 0 while slots 1 and 3 hold other types gives 4.
        int slot = 0;
        while (slot < 25) {
            if (this.pieceTypes[slot] == 11 && slot > 9) {
                if (this.mineCount < 5) {
                    return 1;
                }
                if (slot > 12) {
                    return 2;
                }
            } else if (this.pieceTypes[slot] == 10 && slot > 19) {
                return 3;
            }
            if (this.pieceTypes[slot] == 9 && this.pieceTypes[1] != 9 && this.pieceTypes[3] != 9) {
                return 4;
            }
            ++slot;
        }
        return 0;
    }

    public final void askRedeal() {
        // Redeal request layout: 180232 at 0, 4 at 4 and the own seat at 8.
        Message message = new Message(12);
        message.putInt(0, 180232);
        message.putInt(4, 4);
        message.putInt(8, this.players[0].seat);
        this.gameContext.network.send(message, -1);
    }

    public final void sendBoardSetup() {
        // Submitting disables the layout and redeal buttons.
        this.weakHand = false;
        this.setButtonEnabled(1, false);
        this.setButtonEnabled(2, false);
        // 312 bytes: code, length 304 and seat, then 25 groups of type, x and y, 12 bytes per
        // slot.
        Message message = new Message(312);
        message.putInt(0, 180227);
        message.putInt(4, 304);
        message.putInt(8, this.players[0].seat);
        int offset = 12;
        int[] pos = new int[2];
        int slot = 0;
        while (slot < 25) {
            message.putInt(offset, this.pieceTypes[slot]);
            offset += 4;
            pos[0] = homePositions[slot][0];
            pos[1] = homePositions[slot][1];
            // Home cells are turned from the local view (seat 3 orientation) into the own seat's
            // orientation before sending.
            this.rotateToSeat(pos, 3, this.players[0].seat);
            message.putInt(offset, pos[0]);
            offset += 4;
            message.putInt(offset, pos[1]);
            offset += 4;
            ++slot;
        }
        // The phase becomes 4 before the send, so board taps are ignored from now on.
        this.gamePhase = 4;
        this.gameContext.network.send(message, -1);
        this.repaintRegion(-1);
    }

    public final void onLayout(Message message) {
        int slot;
        int offset;
        int[] pos;
        int zone = this.zoneOfSeat(message.getInt(8));
        // The server's copy of the own layout replaces pieceTypes and positions and stops the
        // countdown. Other seats' layouts fill their zone.
        if (this.seatOffset(message.getInt(8)) == 0) {
            this.selectedIndex = -1;
            this.setTimerActive(false);
            this.setButtonEnabled(1, false);
            this.setButtonEnabled(2, false);
            pos = new int[2];
            offset = 12;
            slot = 0;
            while (slot < 25) {
                this.pieceTypes[slot] = message.getInt(offset);
                pos[0] = message.getInt(offset + 4);
                pos[1] = message.getInt(offset + 8);
                // Incoming cells are turned from the own seat's orientation to the local view.
                this.rotateToSeat(pos, this.players[0].seat, 3);
                this.piecePositions[slot][0] = pos[0];
                this.piecePositions[slot][1] = pos[1];
                offset += 12;
                ++slot;
            }
            this.gamePhase = 4;
        } else {
            pos = new int[2];
            offset = 12;
            slot = 0;
            while (slot < 25) {
                this.zoneTypes[zone][slot] = message.getInt(offset);
                pos[0] = message.getInt(offset + 4);
                pos[1] = message.getInt(offset + 8);
                this.rotateToSeat(pos, this.players[0].seat, 3);
                this.zonePositions[zone][slot][0] = pos[0];
                this.zonePositions[zone][slot][1] = pos[1];
                offset += 12;
                ++slot;
            }
        }
        this.repaintRegion(-1);
    }

    /* Rotates a board position by (toSeat - fromSeat) quarter turns around the board center (8, 8). */
    public final void rotateToSeat(int[] pos, int fromSeat, int toSeat) {
        // For own seat 0, a local (8, 16) sent with rotateToSeat(pos, 3, 0) uses turns -3, cos 0,
        // sin 1, giving (0, 8). rotateToSeat(pos, 0, 3) uses turns 3 and brings (0, 8) back to (8,
        // 16).
        int turns = toSeat - fromSeat;
        int x = pos[0];
        pos[0] = (x - 8) * this.rotCos(turns) - (pos[1] - 8) * this.rotSin(turns) + 8;
        pos[1] = (x - 8) * this.rotSin(turns) + (pos[1] - 8) * this.rotCos(turns) + 8;
    }

    public final int rotCos(int turns) {
        // Cosine of turns quarter turns, for turns -3..4.
        switch (turns) {
            case -3: 
            case 3: {
                return 0;
            }
            case -2: 
            case 2: {
                return -1;
            }
            case -1: 
            case 1: {
                return 0;
            }
            case 0: 
            case 4: {
                return 1;
            }
        }
        return 255;
    }

    public final int rotSin(int turns) {
        // Sine of turns quarter turns, for turns -3..4, matching rotCos so that turns t and -t
        // undo each other.
        switch (turns) {
            case -3: {
                return 1;
            }
            case -2: 
            case 2: {
                return 0;
            }
            case -1: {
                return -1;
            }
            case 0: 
            case 4: {
                return 0;
            }
            case 1: {
                return 1;
            }
            case 3: {
                return -1;
            }
        }
        return 255;
    }

    public final void onMoveResult(Message message) {
        int[] pos = new int[2];
        // The source cell at 16/20 goes into cursorPos and the destination at 24/28 into
        // selectedPos, both turned into the local view. The result code is at 32.
        pos[0] = message.getInt(16);
        pos[1] = message.getInt(20);
        this.rotateToSeat(pos, this.players[0].seat, 3);
        this.cursorPos[0] = pos[0];
        this.cursorPos[1] = pos[1];
        pos[0] = message.getInt(24);
        pos[1] = message.getInt(28);
        this.rotateToSeat(pos, this.players[0].seat, 3);
        this.selectedPos[0] = pos[0];
        this.selectedPos[1] = pos[1];
        this.applyMoveResult(message.getInt(32));
        this.repaintRegion(-1);
    }

    /**
     * For reported moves, cursorPos is the source and selectedPos the destination, as onMoveResult
     * fills them. Result codes: -1 removes the mover, 0 removes both pieces, 1, 2, 5 and 6 move
     * the mover and remove the defender, 3 and 4 are a plain move. Other codes change nothing.
     */
    public final void applyMoveResult(int result) {
        // The mover is looked up by the turn's seat. currentSeat 1 or 3 checks others first, 0
        // searches only own pieces, and 2 searches only other players' pieces.
        int mover = this.findPieceAt(this.cursorPos[0], this.cursorPos[1], this.currentSeat % 2 != 0);
        int defender = this.findPieceAt(this.selectedPos[0], this.selectedPos[1], true);
        // Apart from a plain move (3 or 4), nothing changes unless both mover and defender were
        // found.
        if ((defender == -1 || mover == -1) && result != 3 && result != 4) return;
        switch (result) {
            default: {
                return;
            }
            case -1: {
                this.selectedIndex = -1;
                if (mover < 100) {
                    this.pieceTypes[mover] = -2;
                    this.piecePositions[mover][0] = -1;
                    this.piecePositions[mover][1] = -1;
                    return;
                }
                this.zonePositions[mover / 100 - 1][mover % 100][0] = -1;
                this.zonePositions[mover / 100 - 1][mover % 100][1] = -1;
                this.zoneTypes[mover / 100 - 1][mover % 100] = -2;
                return;
            }
            case 0: {
                this.selectedIndex = -1;
                if (mover < 100) {
                    this.pieceTypes[mover] = -2;
                    this.piecePositions[mover][0] = -1;
                    this.piecePositions[mover][1] = -1;
                } else {
                    this.zonePositions[mover / 100 - 1][mover % 100][0] = -1;
                    this.zonePositions[mover / 100 - 1][mover % 100][1] = -1;
                    this.zoneTypes[mover / 100 - 1][mover % 100] = -2;
                }
                if (defender < 100) {
                    this.pieceTypes[defender] = -2;
                    this.piecePositions[defender][0] = -1;
                    this.piecePositions[defender][1] = -1;
                    return;
                }
                this.zonePositions[defender / 100 - 1][defender % 100][0] = -1;
                this.zonePositions[defender / 100 - 1][defender % 100][1] = -1;
                this.zoneTypes[defender / 100 - 1][defender % 100] = -2;
                return;
            }
            case 1: 
            case 2: 
            case 5: 
            case 6: {
                // An own mover takes the destination, and the defender is cleared as another
                // player's piece.
                if (mover < 100) {
                    this.piecePositions[mover][0] = this.selectedPos[0];
                    this.piecePositions[mover][1] = this.selectedPos[1];
                    this.zoneTypes[defender / 100 - 1][defender % 100] = -2;
                    this.zonePositions[defender / 100 - 1][defender % 100][0] = -1;
                    this.zonePositions[defender / 100 - 1][defender % 100][1] = -1;
                    return;
                }
                this.zonePositions[mover / 100 - 1][mover % 100][0] = this.selectedPos[0];
                this.zonePositions[mover / 100 - 1][mover % 100][1] = this.selectedPos[1];
                if (defender < 100) {
                    this.pieceTypes[defender] = -2;
                    this.piecePositions[defender][0] = -1;
                    this.piecePositions[defender][1] = -1;
                    return;
                }
                this.zoneTypes[defender / 100 - 1][defender % 100] = -2;
                this.zonePositions[defender / 100 - 1][defender % 100][0] = -1;
                this.zonePositions[defender / 100 - 1][defender % 100][1] = -1;
                return;
            }
            case 3: 
            case 4: {
                if (mover < 100) {
                    this.piecePositions[mover][0] = this.selectedPos[0];
                    this.piecePositions[mover][1] = this.selectedPos[1];
                    return;
                }
                this.zonePositions[mover / 100 - 1][mover % 100][0] = this.selectedPos[0];
                this.zonePositions[mover / 100 - 1][mover % 100][1] = this.selectedPos[1];
            }
        }
    }

    /* Own pieces have indices below 100; other players' pieces are (zone + 1) * 100 + index. */
    public final int findPieceAt(int x, int y, boolean othersFirst) {
        // Own pieces return 0..24 and other players' pieces return (zone + 1) * 100 + index; -1
        // means an empty cell. With othersFirst set, other players' pieces are checked first. Without it,
        // currentSeat 0 searches only own pieces and any other value searches only others'.
        if (othersFirst) {
            int piece;
            // A hit on another player's piece takes priority over an own piece on the same cell.
            if ((piece = this.findPieceOnMap(x, y)) > -1) {
                return piece;
            }
            return this.findBoardIndex(x, y);
        }
        if (this.currentSeat == 0) {
            return this.findBoardIndex(x, y);
        }
        return this.findPieceOnMap(x, y);
    }

    public final int findPieceOnMap(int x, int y) {
        int slot;
        int zone = 0;
        while (zone < 3) {
            slot = 0;
            while (slot < 25) {
                // Pieces marked -2 are skipped even if their position was not cleared.
                if (this.zonePositions[zone][slot][0] == x && this.zonePositions[zone][slot][1] == y && this.zoneTypes[zone][slot] != -2) {
                    return (zone + 1) * 100 + slot;
                }
                ++slot;
            }
            ++zone;
        }
        return -1;
    }

    public final int findBoardIndex(int x, int y) {
        int slot = 0;
        while (slot < 25) {
            // Type is not checked, so only a cleared position hides an own piece.
            if (this.piecePositions[slot][0] == x && this.piecePositions[slot][1] == y) {
                return slot;
            }
            ++slot;
        }
        return -1;
    }

    /**
     * Headquarters (50) pieces and type 11 pieces cannot be picked up; such a tap clears the
     * selection. selectedIsEngineer marks type 0, which gets the railway walk in tryMove.
     */
    public final void selectCell(int x, int y) {
        if (this.boardLayout[x][y] == 50) {
            this.selectedPos[0] = -1;
            this.selectedPos[1] = -1;
            return;
        }
        // Only own pieces can be picked; a tap on an empty or foreign cell clears the selection.
        int slot = this.findBoardIndex(x, y);
        if (slot < 0) {
            this.selectedPos[0] = -1;
            this.selectedPos[1] = -1;
            return;
        }
        if (this.pieceTypes[slot] == 11) {
            this.selectedPos[0] = -1;
            this.selectedPos[1] = -1;
            return;
        }
        this.selectedPos[0] = x;
        this.selectedPos[1] = y;
        this.pieceSelected = true;
        this.selectedIsEngineer = this.pieceTypes[slot] == 0;
    }

    public final void handleTap(int x, int y) {
        if (x < 0) return;
        if (y < 0) return;
        // Tapping the selected piece again drops the selection.
        if (x == this.selectedPos[0] && y == this.selectedPos[1]) {
            this.pieceSelected = false;
            this.selectedPos[0] = -1;
            this.selectedPos[1] = -1;
            return;
        }
        // Tapping another own piece moves the selection to it.
        int piece = this.findBoardIndex(x, y);
        if (piece > -1 && this.pieceTypes[piece] > -2) {
            this.selectCell(x, y);
            return;
        }
        piece = this.findPieceOnMap(x, y);
        if (piece != -1) {
            // Pieces of local index 0 and 2 (own and the opposite seat) cannot be targeted. Nor
            // can other players' pieces in a camp, or on a headquarters cell in row 16.
            if (this.findPlayerIndex(this.seatOfZone(piece / 100 - 1)) % 2 == 0) {
                return;
            }
            if (this.boardLayout[x][y] == 40) return;
            if (this.boardLayout[x][y] == 50 && y == 16) return;
        }
        // Everything else, whether an empty cell or an allowed target, is tried as a move for the
        // selected piece.
        this.tryMove(x, y, this.selectedIsEngineer);
    }

    public final void tryMove(int x, int y, boolean engineer) {
        if (this.selectedPos[0] < 0) return;
        if (this.selectedPos[1] < 0) return;
        // pos is the walker that stepPath moves; selectedPos stays as the move source.
        int[] pos = new int[]{this.selectedPos[0], this.selectedPos[1]};
        this.turningCorner = false;
        // Dispatches on the target cell: railway cells, camps and headquarters, or road posts. Any
        // other target is ignored.
        switch (this.boardLayout[x][y]) {
            case 10: 
            case 60: 
            case 61: {
                // Entering the railway from a road post or camp is a single-step move, handled by
                // tryLineMove(false).
                if (this.boardLayout[this.selectedPos[0]][this.selectedPos[1]] != 10 && this.boardLayout[this.selectedPos[0]][this.selectedPos[1]] != 60 && this.boardLayout[this.selectedPos[0]][this.selectedPos[1]] != 61) {
                    this.tryLineMove(false);
                    return;
                }
                // An engineer starts a fresh search over the railway from the selected cell,
                // clearing all 80 entries first.
                if (engineer) {
                    int i = 0;
                    while (i < 80) {
                        this.searchCells[i][0] = -1;
                        this.searchScores[i] = 0;
                        ++i;
                    }
                    this.expandMoves(this.selectedPos[0], this.selectedPos[1]);
                    return;
                }
                // A corner move needs the two endpoints on a railway column and row (6 or 10) that
                // meet at a corner, differing in both coordinates, with neither on the x == y
                // diagonal. For (6, 3) to (3, 6) the walk goes down to (6, 5), turns through (5,
                // 6) and runs left to the cursor.
                if (this.selectedPos[0] != this.cursorPos[0] && this.selectedPos[1] != this.cursorPos[1] && this.selectedPos[0] != this.selectedPos[1] && this.cursorPos[0] != this.cursorPos[1] && (this.selectedPos[0] == 6 && this.cursorPos[1] == 6 || this.selectedPos[1] == 6 && this.cursorPos[0] == 6 || this.selectedPos[1] == 6 && this.cursorPos[0] == 10 || this.selectedPos[0] == 10 && this.cursorPos[1] == 6 || this.selectedPos[1] == 10 && this.cursorPos[0] == 10 || this.selectedPos[0] == 10 && this.cursorPos[1] == 10 || this.selectedPos[0] == 6 && this.cursorPos[1] == 10 || this.selectedPos[1] == 10 && this.cursorPos[0] == 6)) {
                    // The move turns a railway corner, which only the engineer may do in one go.
                    this.turningCorner = true;
                    // The four branches choose the first direction by where the cursor lies. When
                    // the piece starts on a corner cell, pos first steps back one cell so that the
                    // walk re-enters that corner and turns through it.
                    if (this.selectedPos[0] > this.cursorPos[0]) {
                        if (this.selectedPos[1] > this.cursorPos[1]) {
                            if (this.boardLayout[this.selectedPos[0]][this.selectedPos[1]] > 50) {
                                if (this.selectedPos[1] == 6) {
                                    ++pos[0];
                                } else {
                                    ++pos[1];
                                }
                            }
                            if (this.stepPath(this.selectedPos[1] == 6 ? 0 : 2, true, pos)) {
                                this.sendMove();
                            }
                            return;
                        }
                        if (this.boardLayout[this.selectedPos[0]][this.selectedPos[1]] > 50) {
                            if (this.selectedPos[1] == 10) {
                                ++pos[0];
                            } else {
                                --pos[1];
                            }
                        }
                        if (this.stepPath(this.selectedPos[1] == 10 ? 0 : 6, true, pos)) {
                            this.sendMove();
                        }
                        return;
                    }
                    if (this.selectedPos[1] > this.cursorPos[1]) {
                        if (this.boardLayout[this.selectedPos[0]][this.selectedPos[1]] > 50) {
                            if (this.selectedPos[1] == 6) {
                                --pos[0];
                            } else {
                                ++pos[1];
                            }
                        }
                        if (this.stepPath(this.selectedPos[1] == 6 ? 4 : 2, true, pos)) {
                            this.sendMove();
                        }
                        return;
                    }
                    if (this.boardLayout[this.selectedPos[0]][this.selectedPos[1]] > 50) {
                        if (this.selectedPos[1] == 10) {
                            --pos[0];
                        } else {
                            --pos[1];
                        }
                    }
                    if (this.stepPath(this.selectedPos[1] == 10 ? 4 : 6, true, pos)) {
                        this.sendMove();
                    }
                    return;
                }
                // A railway move that does not bend must run straight along a row or column.
                this.tryLineMove(true);
                return;
            }
            case 40: 
            case 50: {
                // Camps and headquarters can only be reached from a neighbouring cell.
                if (Math.abs(this.selectedPos[0] - x) > 1) return;
                if (Math.abs(this.selectedPos[1] - y) > 1) return;
                // Diagonal steps are allowed only into camps (40); straight steps reach both camps
                // and headquarters.
                if (x > this.selectedPos[0]) {
                    if (y > this.selectedPos[1]) {
                        if (this.boardLayout[x][y] == 40) {
                            if (this.stepPath(5, true, pos)) {
                                this.sendMove();
                            }
                        }
                    } else if (y < this.selectedPos[1]) {
                        if (this.boardLayout[x][y] == 40) {
                            if (this.stepPath(3, true, pos)) {
                                this.sendMove();
                            }
                        }
                    } else if (this.stepPath(4, true, pos)) {
                        this.sendMove();
                    }
                } else if (x < this.selectedPos[0]) {
                    if (y > this.selectedPos[1]) {
                        if (this.boardLayout[x][y] == 40) {
                            if (this.stepPath(7, true, pos)) {
                                this.sendMove();
                            }
                        }
                    } else if (y < this.selectedPos[1]) {
                        if (this.boardLayout[x][y] == 40) {
                            if (this.stepPath(1, true, pos)) {
                                this.sendMove();
                            }
                        }
                    } else if (this.stepPath(0, true, pos)) {
                        this.sendMove();
                    }
                } else {
                    if (y > this.selectedPos[1]) {
                        if (this.stepPath(6, true, pos)) {
                            this.sendMove();
                        }
                        return;
                    }
                    if (!this.stepPath(2, true, pos)) return;
                    this.sendMove();
                    return;
                }
                return;
            }
            case 30: {
                // A road post can be reached in a straight line only, walking until the cursor or
                // a blocking cell.
                if (x == this.selectedPos[0]) {
                    if (this.stepPath(y > this.selectedPos[1] ? 6 : 2, true, pos)) {
                        this.sendMove();
                    }
                    return;
                }
                if (y != this.selectedPos[1]) return;
                if (this.stepPath(x > this.selectedPos[0] ? 4 : 0, true, pos)) {
                    this.sendMove();
                }
                return;
            }
        }
    }

    /**
     * Same row or column gives a straight run in that direction. Otherwise, and only with straightOnly
     * clear, one diagonal step is allowed, and only if either end is a camp (40) or a railway
     * corner (60 or 61, the only types above 59).
     */
    public final void tryLineMove(boolean straightOnly) {
        // pos starts on the source; the cursor is the target.
        int[] pos = new int[]{this.selectedPos[0], this.selectedPos[1]};
        if (this.cursorPos[0] == this.selectedPos[0]) {
            if (this.cursorPos[1] > this.selectedPos[1]) {
                if (this.stepPath(6, true, pos)) {
                    this.sendMove();
                }
            } else if (this.stepPath(2, true, pos)) {
                this.sendMove();
            }
        } else if (this.cursorPos[1] == this.selectedPos[1]) {
            if (this.cursorPos[0] > this.selectedPos[0]) {
                if (this.stepPath(4, true, pos)) {
                    this.sendMove();
                }
            } else if (this.stepPath(0, true, pos)) {
                this.sendMove();
            }
        } else {
            if (straightOnly) {
                return;
            }
            // A diagonal single step needs cells no more than one apart on both axes.
            if (Math.abs(this.selectedPos[0] - this.cursorPos[0]) > 1) return;
            if (Math.abs(this.selectedPos[1] - this.cursorPos[1]) > 1) return;
            if (this.boardLayout[this.cursorPos[0]][this.cursorPos[1]] != 40 && this.boardLayout[this.selectedPos[0]][this.selectedPos[1]] != 40 && this.boardLayout[this.cursorPos[0]][this.cursorPos[1]] < 59 && this.boardLayout[this.selectedPos[0]][this.selectedPos[1]] < 59) {
                return;
            }
            if (this.cursorPos[0] > this.selectedPos[0]) {
                if (this.cursorPos[1] > this.selectedPos[1]) {
                    if (this.stepPath(5, true, pos)) {
                        this.sendMove();
                    }
                } else if (this.stepPath(3, true, pos)) {
                    this.sendMove();
                }
            } else if (this.cursorPos[1] > this.selectedPos[1]) {
                if (this.stepPath(7, true, pos)) {
                    this.sendMove();
                }
            } else if (this.stepPath(1, true, pos)) {
                this.sendMove();
            }
        }
    }

    /*
     * Moves pos one step in direction (0 left, 1 up-left, 2 up, 3 up-right, 4 right,
     * 5 down-right, 6 down, 7 down-left) and tells whether the cursor cell is reachable;
     * with run set the step is repeated along the line.
     */
    public final boolean stepPath(int direction, boolean run, int[] pos) {
        // Returns true once the cursor cell is reached. A step fails off the 17 x 17 grid or on a
        // -1 cell. A road post, camp, headquarters or occupied cell ends the run unless it is the
        // cursor itself. Gap cells (type 0) are stepped over, which joins the railway across the
        // middle. With run clear (single steps from expandMoves), a diagonal step is allowed only
        // between two corner cells of the same type. For example, (5, 6) and (6, 5) are both 61
        // and are joined by direction 3.
        int startX = pos[0];
        // startY and startX keep the origin for the diagonal single-step check after the switch.
        int startY = pos[1];
        switch (direction) {
            case 0: {
                --pos[0];
                if (this.boardLayout[pos[0]][pos[1]] == 0) {
                    --pos[0];
                    break;
                }
                // With turningCorner set, when the next straight cell is a free corner (60 or 61), the
                // walk turns through the diagonal cell beyond it and goes on in the turned direction.
                // An occupied diagonal cell ends the move.
                if (!this.turningCorner) break;
                // The piece's own vacated start cell counts as free. This lets a walk that stepped
                // back from a corner re-enter it, as tryMove does.
                if (this.selectedPos[0] == pos[0] && this.selectedPos[1] == pos[1] || this.findPieceAt(pos[0], pos[1], true) == -1) {
                    if (this.boardLayout[pos[0]][pos[1]] == 60) {
                        if (pos[0] - 1 == this.cursorPos[0] && pos[1] - 1 == this.cursorPos[1]) {
                            return true;
                        }
                        // A turn through a corner fails when the diagonal cell beyond it is
                        // occupied. If it is free, the walk carries on in the turned direction.
                        if (this.findPieceAt(pos[0] - 1, pos[1] - 1, true) != -1) return false;
                        --pos[0];
                        --pos[1];
                        // The nested walk leaves pos where it stopped, and the checks after the
                        // switch then judge that cell.
                        this.stepPath(2, run, pos);
                        break;
                    }
                    if (this.boardLayout[pos[0]][pos[1]] != 61) break;
                    if (pos[0] - 1 == this.cursorPos[0] && pos[1] + 1 == this.cursorPos[1]) {
                        return true;
                    }
                    if (this.findPieceAt(pos[0] - 1, pos[1] + 1, true) != -1) return false;
                    --pos[0];
                    ++pos[1];
                    this.stepPath(6, run, pos);
                    break;
                }
                return false;
            }
            case 1: {
                --pos[0];
                --pos[1];
                break;
            }
            case 2: {
                --pos[1];
                if (this.boardLayout[pos[0]][pos[1]] == 0) {
                    --pos[1];
                    break;
                }
                if (!this.turningCorner) break;
                if (this.selectedPos[0] == pos[0] && this.selectedPos[1] == pos[1] || this.findPieceAt(pos[0], pos[1], true) == -1) {
                    if (this.boardLayout[pos[0]][pos[1]] == 60) {
                        if (pos[0] - 1 == this.cursorPos[0] && pos[1] - 1 == this.cursorPos[1]) {
                            return true;
                        }
                        if (this.findPieceAt(pos[0] - 1, pos[1] - 1, true) != -1) return false;
                        --pos[0];
                        --pos[1];
                        this.stepPath(0, run, pos);
                        break;
                    }
                    if (this.boardLayout[pos[0]][pos[1]] != 61) break;
                    if (pos[0] + 1 == this.cursorPos[0] && pos[1] - 1 == this.cursorPos[1]) {
                        return true;
                    }
                    if (this.findPieceAt(pos[0] + 1, pos[1] - 1, true) != -1) return false;
                    ++pos[0];
                    --pos[1];
                    this.stepPath(4, run, pos);
                    break;
                }
                return false;
            }
            case 3: {
                ++pos[0];
                --pos[1];
                break;
            }
            case 4: {
                ++pos[0];
                if (this.boardLayout[pos[0]][pos[1]] == 0) {
                    ++pos[0];
                    break;
                }
                if (!this.turningCorner) break;
                if (this.selectedPos[0] == pos[0] && this.selectedPos[1] == pos[1] || this.findPieceAt(pos[0], pos[1], true) == -1) {
                    if (this.boardLayout[pos[0]][pos[1]] == 60) {
                        if (pos[0] + 1 == this.cursorPos[0] && pos[1] + 1 == this.cursorPos[1]) {
                            return true;
                        }
                        if (this.findPieceAt(pos[0] + 1, pos[1] + 1, true) != -1) return false;
                        ++pos[0];
                        ++pos[1];
                        this.stepPath(6, run, pos);
                        break;
                    }
                    if (this.boardLayout[pos[0]][pos[1]] != 61) break;
                    if (pos[0] + 1 == this.cursorPos[0] && pos[1] - 1 == this.cursorPos[1]) {
                        return true;
                    }
                    if (this.findPieceAt(pos[0] + 1, pos[1] - 1, true) != -1) return false;
                    ++pos[0];
                    --pos[1];
                    this.stepPath(2, run, pos);
                    break;
                }
                return false;
            }
            case 5: {
                ++pos[0];
                ++pos[1];
                break;
            }
            case 6: {
                ++pos[1];
                if (this.boardLayout[pos[0]][pos[1]] == 0) {
                    ++pos[1];
                    break;
                }
                if (!this.turningCorner) break;
                if (this.selectedPos[0] == pos[0] && this.selectedPos[1] == pos[1] || this.findPieceAt(pos[0], pos[1], true) == -1) {
                    if (this.boardLayout[pos[0]][pos[1]] == 60) {
                        if (pos[0] + 1 == this.cursorPos[0] && pos[1] + 1 == this.cursorPos[1]) {
                            System.out.println("////////////////////////\u4e0b60");
                            return true;
                        }
                        if (this.findPieceAt(pos[0] + 1, pos[1] + 1, true) != -1) return false;
                        ++pos[0];
                        ++pos[1];
                        this.stepPath(4, run, pos);
                        break;
                    }
                    if (this.boardLayout[pos[0]][pos[1]] != 61) break;
                    if (pos[0] - 1 == this.cursorPos[0] && pos[1] + 1 == this.cursorPos[1]) {
                        System.out.println("////////////////////////\u4e0b61");
                        return true;
                    }
                    if (this.findPieceAt(pos[0] - 1, pos[1] + 1, true) != -1) return false;
                    --pos[0];
                    ++pos[1];
                    this.stepPath(0, run, pos);
                    break;
                }
                return false;
            }
            case 7: {
                --pos[0];
                ++pos[1];
                break;
            }
        }
        // Steps off the 17 x 17 grid or onto a -1 cell fail.
        if (pos[1] < 0) return false;
        if (pos[1] > 16) return false;
        if (pos[0] < 0) return false;
        if (pos[0] > 16) return false;
        if (this.boardLayout[pos[0]][pos[1]] == -1) return false;
        // Diagonal single steps, which come only from expandMoves, must start on a corner and land
        // on a corner of the same type.
        if (direction % 2 == 1 && !run) {
            if (this.boardLayout[startX][startY] != 60 && this.boardLayout[startX][startY] != 61) return false;
            if (this.boardLayout[startX][startY] != this.boardLayout[pos[0]][pos[1]]) return false;
        }
        // Reaching the cursor succeeds before the blocking checks, so an occupied target can still
        // be attacked.
        if (pos[0] == this.cursorPos[0] && pos[1] == this.cursorPos[1]) return true;
        // Road posts, camps and headquarters end a run unless they are the cursor.
        if (this.boardLayout[pos[0]][pos[1]] == 30 || this.boardLayout[pos[0]][pos[1]] == 40) return false;
        if (this.boardLayout[pos[0]][pos[1]] == 50) return false;
        // Any piece on the way, own or foreign, blocks the walk.
        if (this.findPieceAt(pos[0], pos[1], true) != -1) return false;
        if (!run) return true;
        // With run set, the walk keeps going in the same direction from the new cell.
        return this.stepPath(direction, run, pos);
    }

    /* Searches the railway network from (x, y) for a path to the cursor cell. */
    public final void expandMoves(int x, int y) {
        // Walks the railway one cell at a time. searchCells is filled from slot 79 downwards, so
        // used entries are contiguous at the top, and a positive searchScores entry marks a cell
        // still to expand. The next cell expanded is the lowest index with a positive score, which
        // is the most recently added, so the walk goes depth-first. The move is sent as soon as a
        // step lands on the cursor. The method returns without sending when no positive score is
        // left.
        int found = 0;
        int[] pos = new int[]{x, y};
        int direction = 0;
        while (direction < 8) {
            pos[0] = x;
            pos[1] = y;
            // Each direction is one single step from (x, y). The starting cell still holds the
            // selected piece, so a step back onto it fails and it is never recorded.
            if (this.stepPath(direction, false, pos)) {
                if (pos[0] == this.cursorPos[0] && pos[1] == this.cursorPos[1]) {
                    this.sendMove();
                    return;
                }
                found += this.recordCell(pos[0], pos[1]);
            }
            ++direction;
        }
        // Gives (x, y) its found total, so a cell that added no more new neighbours than known
        // ones stops being chosen. The start cell is not in the table and gets no score.
        int i = 79;
        while (i > -1 && this.searchCells[i][0] != -1) {
            if (this.searchCells[i][0] == x && this.searchCells[i][1] == y) {
                this.searchScores[i] = found;
                break;
            }
            --i;
        }
        i = 0;
        // Picks the lowest index with a positive score. When none is left the search ends without
        // a move.
        while (i < 80 && this.searchScores[i] <= 0) {
            ++i;
        }
        if (i <= -1) return;
        if (i >= 80) return;
        this.expandMoves(this.searchCells[i][0], this.searchCells[i][1]);
    }

    public final int recordCell(int x, int y) {
        int i = 79;
        // Returns -1 for a cell already recorded, leaving the table unchanged.
        while (i > -1 && this.searchCells[i][0] != -1) {
            if (this.searchCells[i][0] == x && this.searchCells[i][1] == y) {
                return -1;
            }
            --i;
        }
        // Otherwise the cell goes into the highest free entry with score 1. The first new cell
        // lands at 79, the next at 78.
        int free = 79;
        while (free > -1) {
            if (this.searchCells[free][0] == -1) {
                this.searchCells[free][0] = x;
                this.searchCells[free][1] = y;
                this.searchScores[free] = 1;
                return 1;
            }
            --free;
        }
        return 79;
    }

    public final void sendMove() {
        // The countdown pauses while the server judges the move.
        this.paused = true;
        // Move layout: 180229 at 0, 20 at 4, own seat at 8, source x and y at 12 and 16, target x
        // and y at 20 and 24, all turned into the own seat's orientation.
        Message message = new Message(28);
        message.putInt(0, 180229);
        message.putInt(4, 20);
        message.putInt(8, this.players[0].seat);
        int[] pos = new int[]{this.selectedPos[0], this.selectedPos[1]};
        this.rotateToSeat(pos, 3, this.players[0].seat);
        message.putInt(12, pos[0]);
        message.putInt(16, pos[1]);
        pos[0] = this.cursorPos[0];
        pos[1] = this.cursorPos[1];
        this.rotateToSeat(pos, 3, this.players[0].seat);
        message.putInt(20, pos[0]);
        message.putInt(24, pos[1]);
        this.gameContext.network.send(message, -1);
    }

    /**
     * headquartersSide 1 means column 7 and 2 means column 9, both on row 16. It is cleared before
     * sending so a later timeout or tap does not send again.
     */
    public final void sendHeadquarters() {
        int column = this.headquartersSide == 1 ? 7 : 9;
        this.headquartersSide = 0;
        // Layout: 0x8002C001 at 0, 8 at 4, own seat at 8 and sub-code 80 at 12, followed by the
        // two position shorts.
        Message message = new Message(20);
        message.putInt(0, 0x8002C001);
        message.putInt(4, 8);
        message.putInt(8, this.players[0].seat);
        message.putInt(12, 80);
        int[] pos = new int[]{column, 16};
        this.rotateToSeat(pos, 3, this.players[0].seat);
        message.putShort(16, (short)pos[1]);
        message.putShort(18, (short)pos[0]);
        this.gameContext.network.send(message, -1);
    }

    public final void onDrawOffer(Message message) {
        // Stores the offerer's local index for table event 5.
        this.drawOfferIndex = this.seatOffset(message.getInt(8));
        // A seated player who is still in answers other players' offers through a 12-second prompt
        // with buttons; an offer made by this player shows nothing. Observers and players who are
        // out get a 10-second notice instead.
        if (!this.gameContext.isObserver && !this.playerOut) {
            if (this.drawOfferIndex != 0) {
                // playerOut is false on this path, so the buttons are always shown.
                this.promptHasButtons = !this.playerOut;
                this.promptActive = true;
                this.promptCountdown = 12;
                this.promptText = "[" + this.players[this.seatOffset(message.getInt(8))].name + "]\u8bf7\u6c42\u548c\u5c40" + (this.playerOut ? "" : ",\u60a8\u662f\u5426\u540c\u610f\uff1f");
                this.pendingAction = 2;
                this.scheduleTimer(this.promptCountdown, 25L);
            }
            return;
        }
        this.promptHasButtons = false;
        this.promptActive = true;
        this.promptCountdown = 10;
        this.promptText = "[" + this.players[this.seatOffset(message.getInt(8))].name + "]\u8bf7\u6c42\u548c\u5c40,\u6b63\u5728\u7b49\u5f85\u5176\u5b83\u73a9\u5bb6\u7684\u56de\u5e94...";
        this.pendingAction = 0;
        this.scheduleTimer(this.promptCountdown, 25L);
    }

    public final void onScoresReceived(Message message) {
        int seat = 0;
        int offset = 8;
        while (seat < 4) {
            // Four ints from offset 8, one per real seat 0..3. Each becomes that local player's
            // rank and the matching context player's score.
            this.players[this.seatOffset(seat)].rank = message.getInt(offset);
            int i = 0;
            while (i < 4) {
                if (this.gameContext.players[i].seat == this.players[this.seatOffset(seat)].seat) {
                    this.gameContext.players[i].score = message.getInt(offset);
                }
                ++i;
            }
            ++seat;
            offset += 4;
        }
    }

    /**
     * seat is the real seat and reason picks the prompt text. For the local player all own pieces go and
     * playerOut is set; for others their zone is cleared.
     */
    public final void onPlayerDefeated(int seat, int reason) {
        // Reasons 0..3 have their own texts; any other value uses the last one.
        this.promptText = "[" + this.players[this.seatOffset(seat)].name + "]" + (reason == 0 ? "\u7684\u519b\u65d7\u5df2\u88ab\u4fd8\u83b7\u3002" : (reason == 1 ? "\u7684\u90e8\u961f\u5df2\u7ecf\u5168\u519b\u8986\u6ca1\u3002" : (reason == 2 ? "\u6295\u964d\u8ba4\u8f93\u3002" : (reason == 3 ? "\u591a\u6b21\u8d3b\u8bef\u6218\u673a\uff0c\u6295\u964d\u8ba4\u8f93\u3002" : "\u5df2\u9003\u79bb\u6218\u573a\uff0c\u6295\u964d\u8ba4\u8f93\u3002"))));
        this.promptHasButtons = false;
        this.promptActive = true;
        this.promptCountdown = 4;
        this.pendingAction = 0;
        this.scheduleTimer(this.promptCountdown, 25L);
        // The zone is only used for another player. The own seat clears every own piece and the
        // own flag and sets playerOut.
        int zone = this.zoneOfSeat(seat);
        int slot;
        if (this.seatOffset(seat) == 0) {
            slot = 0;
            while (slot < 25) {
                this.pieceTypes[slot] = -2;
                this.piecePositions[slot][0] = -1;
                ++slot;
            }
            this.flagPositions[0][0] = -1;
            this.playerOut = true;
        } else {
            this.flagPositions[this.seatOffset(seat)][0] = -1;
            slot = 0;
            while (slot < 25) {
                // A defeated opponent's zone is cleared to type -1 with no cell, and its revealed
                // flag is dropped.
                this.zonePositions[zone][slot][0] = -1;
                this.zonePositions[zone][slot][1] = -1;
                this.zoneTypes[zone][slot] = -1;
                ++slot;
            }
        }
        this.repaintRegion(-1);
    }

    /**
     * reason 1 and 2 give fixed texts; any other value picks one of two texts by playerOut and
     * flagPositions[2]. The board is reset at once while the 6-second prompt shows, and
     * pendingAction 5 sends nothing.
     */
    public final void showOutcome(int reason, int team) {
        this.setTimerActive(false);
        this.promptHasButtons = false;
        this.promptActive = true;
        this.promptCountdown = 6;
        this.promptChecked = false;
        this.pendingAction = 5;
        // Reason 1 is a draw accepted and reason 2 a draw declared by the rules. Otherwise the
        // first text is picked when this player is out and local index 2 has no revealed flag.
        if (reason == 1) {
            this.promptText = "\u548c\u68cb\u8bf7\u6c42\u5df2\u901a\u8fc7\uff0c\u672c\u5c40\u6e38\u620f\u7ed3\u675f!";
        } else if (reason == 2) {
            this.promptText = "40\u6b65\u672a\u635f\u5b50\uff0c\u7cfb\u7edf\u81ea\u52a8\u5224\u672c\u5c40\u548c\u68cb!";
        } else {
            this.promptText = this.playerOut && this.flagPositions[2][0] == -1 ? "\u5bf9" : "\u672c";
            this.promptText = this.promptText + "\u65b9\u83b7\u5f97\u6700\u7ec8\u80dc\u5229!";
        }
        // The prompt timer starts before resetBoard, and resetBoard does not touch the prompt
        // fields, so the notice stays up on the cleared board.
        this.scheduleTimer(this.promptCountdown, 25L);
        this.resetBoard();
        this.repaintRegion(-1);
    }

    /**
     * Leaves pickedColor unchanged when all four colors are taken.
     */
    public final void findFreeColor() {
        // Picks the lowest color that no seat holds.
        int color = 0;
        while (color < 4) {
            int seat = 0;
            while (seat < 4) {
                if (this.sideColors[seat] == color) {
                    break;
                }
                ++seat;
            }
            if (seat > 3) {
                this.pickedColor = color;
                return;
            }
            ++color;
        }
    }

    public final void onColorTap(int x, int y) {
        // Tap area: left edge 71, top 140, the same geometry drawPrompt uses for the swatches.
        // Each swatch column is 14 px wide with a 14 px gap.
        int left = (216 - this.gridCell * 7) / 2 + 12;
        int top = (284 - this.gridCell * 2) / 2 + 8 + 4;
        if (x < left) return;
        if (x > left + 7 * this.gridCell) return;
        if (y < top) return;
        if (y > top + this.pieceSize) return;
        // A tap in a gap column is ignored. x 100 gives (100 - 71) / 14 = 2, an even column, so
        // color 1; x 90 gives column 1 and is ignored.
        if ((x - left) / this.gridCell % 2 != 0) return;
        int color = (x - left) / this.gridCell / 2;
        int seat = 0;
        while (seat < 4) {
            if (this.sideColors[seat] == color) break;
            ++seat;
        }
        // Colors already held by a seat cannot be picked.
        if (seat != 4) return;
        this.pickedColor = color;
        this.repaintRegion(-1);
    }

    public final void onHeadquartersTap(int x, int y) {
        // Only taps on row 16 count, with y from 243 to 258.
        if (y <= 16 * this.gridCell + this.boardOffsetY - 2) return;
        if (y >= 17 * this.gridCell + this.boardOffsetY + 1) return;
        // x 100..113 picks the left headquarters (column 7), and x 128..141 the right one (column
        // 9). The prompt text changes to confirm the pick.
        if (x > 7 * this.gridCell + this.boardOffsetX - 1 && x < 8 * this.gridCell + this.boardOffsetX) {
            this.headquartersSide = 1;
            this.promptText = "\u60a8\u9009\u62e9\u5de6\u8fb9\u4f5c\u4e3a\u5927\u672c\u8425\u3002";
            return;
        }
        if (x <= 9 * this.gridCell + this.boardOffsetX - 1) return;
        if (x >= 10 * this.gridCell + this.boardOffsetX) return;
        this.headquartersSide = 2;
        this.promptText = "\u60a8\u9009\u62e9\u53f3\u8fb9\u4f5c\u4e3a\u5927\u672c\u8425\u3002";
    }

    /**
     * Confirming sends 180231 and sets playerOut.
     */
    public final void askSurrender() {
        // The prompt runs six seconds, and a timeout sends nothing because promptChecked starts
        // false.
        this.promptText = "\u60a8\u786e\u5b9a\u8981\u8ba4\u8f93\u5417\uff1f";
        this.promptHasButtons = true;
        this.promptActive = true;
        this.promptCountdown = 6;
        this.promptChecked = false;
        this.pendingAction = 4;
        this.scheduleTimer(this.promptCountdown, 25L);
    }

    public final void askDraw() {
        // After three offers askDraw does nothing.
        if (this.drawOfferCount > 2) {
            return;
        }
        this.promptText = "\u60a8\u8981\u6c42\u548c\u68cb\u5417\uff1f";
        this.promptHasButtons = true;
        this.promptActive = true;
        this.promptCountdown = 6;
        this.promptChecked = false;
        this.pendingAction = 3;
        this.scheduleTimer(this.promptCountdown, 25L);
    }

    public final void setButtonEnabled(int index, boolean enabled) {
        // Observers never change button states.
        if (this.gameContext.isObserver) {
            return;
        }
        this.commandButtons[index].enabled = enabled;
        // Repaints just that button's bounds and waits for the repaint.
        this.repaint(this.commandButtons[index].getX(), this.commandButtons[index].getY(), this.commandButtons[index].getWidth(), this.commandButtons[index].getHeight());
        this.serviceRepaints();
    }

    public final void pointerReleased(int x, int y) {
        // While a prompt is open, every tap goes to it and the method returns afterwards.
        if (this.promptActive) {
            int button = this.hitTestButton(x, y);
            Util.playSound(6);
            // In a two-button prompt only a tap on a button counts. Index 0 is the left button and
            // 2 the right.
            if (this.promptHasButtons) {
                if (button >= 0) {
                    Message message;
                    // For a draw reply, the right button sends 0 and the left sends 1.
                    if (this.pendingAction == 2) {
                        message = new Message(16);
                        message.putInt(0, 0x8002C009);
                        message.putInt(4, 4);
                        message.putInt(12, this.players[0].seat);
                        message.putInt(8, button == 2 ? 0 : 1);
                        this.gameContext.network.send(message, -1);
                    } else if (button != 2) {
                        this.paused = true;
                        message = new Message(12);
                        if (this.pendingAction == 3) {
                            this.drawOfferPending = true;
                            ++this.drawOfferCount;
                            this.setButtonEnabled(3, false);
                            message.putInt(0, 180233);
                        } else if (this.pendingAction == 4) {
                            this.playerOut = true;
                            message.putInt(0, 180231);
                        }
                        message.putInt(4, 4);
                        message.putInt(8, this.players[0].seat);
                        this.gameContext.network.send(message, -1);
                    }
                    // Any button closes the prompt. The timer still fires, but with pendingAction
                    // 0 it sends nothing more.
                    this.promptActive = false;
                    this.promptCountdown = 0;
                    this.pendingAction = 0;
                    this.repaintRegion(-1);
                }
            } else if (button == 0) {
                if (this.pendingAction == 5) {
                    this.resetBoard();
                }
                if (this.pickingColor) {
                    this.sendColor(this.pickedColor);
                } else if (this.headquartersSide != 0) {
                    this.sendHeadquarters();
                }
                this.promptCountdown = 0;
                this.pendingAction = 0;
                this.promptActive = false;
            } else if (this.pickingColor) {
                this.onColorTap(x, y);
            } else if (this.headquartersSide != 0) {
                this.onHeadquartersTap(x, y);
            }
            this.repaintRegion(-1);
            return;
        }
        // A tap on the hidden bar's strip, x 1..27 at the bottom, opens the bar and does nothing
        // else.
        if (!this.menuBarShown && x > 0 && x < 28 && y > 320 - this.menuBarHeight) {
            this.menuBarShown = true;
            this.updateMenuVisibility();
            this.repaintRegion(5);
            return;
        }
        // hitTestBoard has already moved the cursor to the tapped cell, so the handlers below read
        // cursorPos.
        if (this.hitTestBoard(x, y)) {
            if (this.gameContext.isObserver) {
                return;
            }
            // In phases 1..3 taps swap layout slots, and phase 4 ignores board taps. From phase 5,
            // moves need canMove set and drawOfferPending clear.
            if (this.gamePhase < 5) {
                if (this.gamePhase < 4 && this.gamePhase > 0) {
                    this.handleCellTap();
                }
            } else if (this.canMove && !this.drawOfferPending) {
                if (this.pieceSelected) {
                    this.handleTap(this.cursorPos[0], this.cursorPos[1]);
                } else {
                    this.selectCell(this.cursorPos[0], this.cursorPos[1]);
                }
            }
            this.repaintRegion(-1);
        }
        // Board taps fall through to the HUD layers and seat boxes as well.
        this.hudOverlay.handlePointer(x, y);
        this.checkProfileTapTargets(x, y);
    }

    /**
     * Seat box k shows local player (k + 1) % 4, the inverse of paint's (i + 3) % 4.
     */
    public final void checkProfileTapTargets(int x, int y) {
        // Hits exclude the box edges.
        int box = 0;
        while (box < 4) {
            if (x < this.seatPositions[box][0] + this.seatBoxSize) {
                if (x > this.seatPositions[box][0]) {
                    if (y < this.seatPositions[box][1] + this.seatBoxSize) {
                        if (y > this.seatPositions[box][1]) {
                            // Finds the context player with the same real seat and shows its
                            // details in a dialog with code 10, which returns to this canvas on
                            // OK.
                            int index = box == 3 ? 0 : box + 1;
                            x = 0;
                            while (x < 4) {
                                if (this.gameContext.players[x].seat == this.players[index].seat) {
                                    new Dialog().show("\u7528\u6237\u4fe1\u606f", Util.describe(this.gameContext.players[x], false) + " ", this, 10, "\u8fd4\u56de", 1);
                                    return;
                                }
                                ++x;
                            }
                        }
                    }
                }
            }
            ++box;
        }
    }

    public final int hitTestButton(int x, int y) {
        int i;
        // Checks the two stored buttons and returns 0 for the first and 2 for the second. Each is
        // 30 x 16 with its edges excluded.
        if (this.promptHasButtons) {
            i = 0;
            while (i < 4) {
                if (x < this.buttonHitBoxes[i] + 30) {
                    if (x > this.buttonHitBoxes[i]) {
                        if (y < this.buttonHitBoxes[i + 1] + 16) {
                            if (y > this.buttonHitBoxes[i + 1]) {
                                return i;
                            }
                        }
                    }
                }
                i += 2;
            }
            return -1;
        }
        // A single-button prompt hits only the first stored box and returns 0.
        if (x >= this.buttonHitBoxes[0] + 30) return -1;
        if (x <= this.buttonHitBoxes[0]) return -1;
        if (y >= this.buttonHitBoxes[1] + 16) return -1;
        if (y <= this.buttonHitBoxes[1]) return -1;
        return 0;
    }

    public final boolean hitTestBoard(int x, int y) {
        // Turns a screen tap into a cell. (100, 100) gives (98 / 14, 80 / 14) = (7, 5), a railway
        // cell that is accepted. (100, 110) gives (7, 6), a gap cell, and (100, 120) gives (7, 7),
        // a -1 cell; both are rejected.
        if (x < this.boardOffsetX) return false;
        if (x > this.boardOffsetX + 17 * this.gridCell) return false;
        if (y < this.boardOffsetY) return false;
        if (y > this.boardOffsetY + 17 * this.gridCell) return false;
        x = (x - this.boardOffsetX) / this.gridCell;
        y = (y - this.boardOffsetY) / this.gridCell;
        // The bounds check above lets x 240 through, and (240 - 2) / 14 = 17, so this second check
        // is needed.
        if (x > 16) return false;
        if (y > 16) {
            return false;
        }
        // Cells below 2, that is -1 and the 0 gaps, cannot be tapped.
        if (this.boardLayout[x][y] < 2) return false;
        this.cursorPos[0] = x;
        this.cursorPos[1] = y;
        // selectedIndex follows the cursor, so paint's piece info shows whatever piece is on the
        // tapped cell.
        this.selectedIndex = this.findPieceAt(this.cursorPos[0], this.cursorPos[1], true);
        return true;
    }
}
