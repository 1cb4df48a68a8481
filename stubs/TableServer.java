/*
 * STAND-IN for the game server, which is not rebuilt: one table of four seats on 127.0.0.1,
 * speaking the wire of the table client (README lists the codes). Run it from the source:
 *   java stubs/TableServer.java PORT [CLIENT_SEATS]
 * CLIENT_SEATS (default 1) seats wait for clients; the other seats are stand-in players that
 * raise their hands at once, take the lowest free colour, lay out their hand as dealt, agree to
 * draw offers and pass their turns. A client seat whose connection drops in a game stays in it:
 * the server plays its colour and layout as for a stand-in, counts a delay each time its turn
 * times out, and gives the seat back to a client that joins with that name.
 * Every answer is computed from what the clients send.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public final class TableServer {
    static final int JOIN = 257, ROOM_INFO = 258, NOTICE = 259, KEEP_ALIVE = 260, CHAT_ROOM = 261, CHAT_LINE = 262;
    static final int SERVER = 0x8002C001, HAND = 0x8002C002, RESULT = 0x8002C005, DRAW_ANSWER = 0x8002C009;
    static final int EXIT = 515, READY = 522, LOST = 553, BACK = 554, COLOUR = 180226, LAYOUT = 180227;
    static final int MOVE = 180229, SURRENDER = 180231, REDEAL = 180232, DRAW = 180233, SCORES = 180235;
    /** No seat: onlookers are -1, clients not yet at the table -2. */
    static final int NOBODY = -9;
    /** The turn time of the client, after which the turn of a lost seat counts as a delay. */
    static final long TURN_TIME = 30000;
    /** One full set: how many pieces of each type 0..11. */
    static final int[] SET = {3, 3, 3, 2, 2, 2, 2, 1, 1, 1, 2, 3};
    /** The home cells of seat 3, back to front, as the client lays them out. */
    static final int[][] HOME = {{6, 16}, {7, 16}, {8, 16}, {9, 16}, {10, 16}, {6, 15}, {7, 15}, {8, 15}, {9, 15}, {10, 15}, {6, 14}, {8, 14}, {10, 14}, {6, 13}, {7, 13}, {9, 13}, {10, 13}, {6, 12}, {8, 12}, {10, 12}, {6, 11}, {7, 11}, {8, 11}, {9, 11}, {10, 11}};

    final int clientSeats;
    final Random random = new Random();
    final String[] names = new String[4];
    final Client[] seated = new Client[4];
    final List<Client> clients = new ArrayList<>();
    final int[] scores = new int[4];
    final boolean[] ready = new boolean[4];
    final java.util.Timer timer = new java.util.Timer(true);
    /** 0 idle, 1 colours and layouts, 2 play. */
    int phase;
    int[] colours;
    int[][] hands;
    List<Integer> pool;
    boolean[] laidOut;
    boolean[] out;
    int[] outReason;
    int[] delays;
    int[][] owner;
    int[][] types;
    int[][] flagCells;
    int firstSeat;
    int colourTurn;
    int turn;
    /** Counts the turns given, so that a lost seat's timeout knows whether its turn still runs. */
    int turns;
    int quietMoves;
    int hqChooser;
    int drawFrom;
    boolean[] drawAgreed;
    /** Each entry: message bytes, the only seat that sees it (-1 all), a seat that does not. */
    List<Object[]> history = new ArrayList<>();

    TableServer(int clientSeats) {
        this.clientSeats = clientSeats;
        for (int s = clientSeats; s < 4; s++) {
            this.names[s] = "\u7535\u8111" + (s + 1);
            this.ready[s] = true;
        }
    }

    public static void main(String[] args) throws IOException {
        TableServer server = new TableServer(args.length > 1 ? Integer.parseInt(args[1]) : 1);
        ServerSocket socket = new ServerSocket(Integer.parseInt(args[0]), 8, InetAddress.getByName("127.0.0.1"));
        System.out.println("table server on 127.0.0.1:" + args[0] + ", " + server.clientSeats + " client seat(s)");
        while (true) {
            Client client = new Client(server, socket.accept());
            new Thread(client).start();
        }
    }

    boolean isBot(int seat) {
        return seat >= this.clientSeats;
    }

    static byte[] message(int code, int size) {
        byte[] data = new byte[size];
        putInt(data, 0, code);
        putInt(data, 4, size - (code < 0 ? 12 : 8));
        return data;
    }

    static void putInt(byte[] data, int off, int v) {
        data[off] = (byte) (v >> 24);
        data[off + 1] = (byte) (v >> 16);
        data[off + 2] = (byte) (v >> 8);
        data[off + 3] = (byte) v;
    }

    static void putShort(byte[] data, int off, int v) {
        data[off] = (byte) (v >> 8);
        data[off + 1] = (byte) v;
    }

    static int getInt(byte[] data, int off) {
        return (data[off] & 0xFF) << 24 | (data[off + 1] & 0xFF) << 16 | (data[off + 2] & 0xFF) << 8 | data[off + 3] & 0xFF;
    }

    static short getShort(byte[] data, int off) {
        return (short) ((data[off] & 0xFF) << 8 | data[off + 1] & 0xFF);
    }

    static String getText(byte[] data, int off, int len) {
        int n = 0;
        while (n < len && off + n < data.length && data[off + n] != 0) n++;
        return new String(data, off, n, StandardCharsets.UTF_8);
    }

    static void putText(byte[] data, int off, String text, int max) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, data, off, Math.min(bytes.length, max));
    }

    /** Packs up to four characters into an int, high byte first, as the client's readString reads them. */
    static int packText(String text) {
        int v = 0;
        for (int i = 0; i < 4; i++) v = v << 8 | (i < text.length() ? text.charAt(i) & 0xFF : 0);
        return v;
    }

    /** Turns a board cell by q quarter turns about (8, 8): one turn maps (x, y) to (16 - y, x). */
    static int[] rotate(int x, int y, int q) {
        q = (q % 4 + 4) % 4;
        for (int i = 0; i < q; i++) {
            int t = x;
            x = 16 - y;
            y = t;
        }
        return new int[]{x, y};
    }

    byte[] sub(int code, int seat) {
        byte[] data = message(SERVER, 20);
        putInt(data, 12, code);
        putInt(data, 16, seat);
        return data;
    }

    void sendTo(Client client, byte[] data) {
        if (client != null) client.send(data);
    }

    /** Sends to every client that sees the table, and records it for a later rejoin. */
    void broadcast(byte[] data, int only, int except) {
        if (this.phase > 0) this.history.add(new Object[]{data, only, except});
        for (Client client : this.clients) {
            if (client.seat == -2) continue;
            if ((only == -1 || only == client.seat) && except != client.seat) client.send(data);
        }
    }

    void broadcast(byte[] data) {
        this.broadcast(data, -1, NOBODY);
    }

    byte[] roomInfo(int seat, int flags) {
        byte[] data = message(ROOM_INFO, 128);
        putInt(data, 8, seat);
        putInt(data, 12, flags);
        for (int s = 0; s < 4; s++) {
            putText(data, 16 + s * 28, this.names[s] == null ? "" : this.names[s], 20);
            putInt(data, 36 + s * 28, s % 2);
            putInt(data, 40 + s * 28, this.scores[s]);
        }
        return data;
    }

    synchronized void handle(Client client, byte[] data) {
        int code = getInt(data, 0);
        int seat = client.seat;
        switch (code) {
            case JOIN: this.join(client, getText(data, 8, 20)); return;
            case KEEP_ALIVE: client.send(message(KEEP_ALIVE, 8)); return;
            case CHAT_ROOM:
                client.inChat = getInt(data, 8) == 1;
                byte[] answer = message(CHAT_ROOM, 12);
                putInt(answer, 8, client.inChat ? 1 : 0);
                client.send(answer);
                return;
            case CHAT_LINE:
                byte[] line = message(CHAT_LINE, 28 + data.length - 8);
                putText(line, 8, client.name, 20);
                System.arraycopy(data, 8, line, 28, data.length - 8);
                for (Client other : this.clients) {
                    if (other.inChat && other.seat != -2) other.send(line);
                }
                return;
        }
        if (seat < 0) return;
        switch (code) {
            case READY:
                if (this.phase != 0) return;
                this.ready[seat] = true;
                this.broadcast(data);
                this.startWhenReady();
                return;
            case COLOUR: this.colourChosen(seat, getInt(data, 12)); return;
            case REDEAL:
                if (this.phase != 1 || this.laidOut[seat]) return;
                for (int t : this.hands[seat]) this.pool.add(t);
                this.deal(seat);
                return;
            case LAYOUT: this.layout(seat, data); return;
            case MOVE:
                if (this.phase == 2 && this.turn == seat && this.hqChooser == -1) {
                    this.move(seat, getInt(data, 12), getInt(data, 16), getInt(data, 20), getInt(data, 24));
                }
                return;
            case SURRENDER: if (this.phase == 2) this.defeat(seat, 2); return;
            case EXIT: if (this.phase > 0) this.defeat(seat, 4); return;
            case DRAW:
                if (this.phase != 2 || this.drawFrom != -1) return;
                this.drawFrom = seat;
                this.drawAgreed = new boolean[4];
                this.broadcast(data);
                for (int s = 0; s < 4; s++) if (this.isBot(s)) this.drawAgreed[s] = true;
                this.checkDraw();
                return;
            case DRAW_ANSWER:
                if (this.drawFrom == -1) return;
                if (getInt(data, 8) == 0) {
                    this.drawFrom = -1;
                    this.broadcast(this.sub(5, seat));
                    return;
                }
                this.drawAgreed[seat] = true;
                this.checkDraw();
                return;
            case SERVER:
                int what = getInt(data, 12);
                if (what == 64 && this.phase == 2) {
                    this.delay(seat);
                } else if (what == 80 && this.hqChooser == seat) {
                    this.raiseFlag(seat, getShort(data, 18), getShort(data, 16));
                }
                return;
        }
    }

    /** One delay for the seat; the fifth defeats it, else its turn passes. */
    void delay(int seat) {
        this.delays[seat]++;
        byte[] notice = this.sub(64, seat);
        putInt(notice, 8, packText(String.valueOf(this.delays[seat])));
        this.broadcast(notice);
        if (this.delays[seat] >= 5) {
            this.defeat(seat, 3);
        } else if (this.turn == seat) {
            this.nextTurn(seat);
        }
    }

    /** Without a client, the seat's turn counts as a delay once the turn time has run out. */
    void awaitLost(int seat) {
        int turn = this.turns;
        this.timer.schedule(new java.util.TimerTask() {
            public void run() {
                synchronized (TableServer.this) {
                    if (TableServer.this.phase == 2 && TableServer.this.turns == turn && TableServer.this.seated[seat] == null) TableServer.this.delay(seat);
                }
            }
        }, TURN_TIME);
    }

    void join(Client client, String name) {
        client.name = name;
        for (int s = 0; s < this.clientSeats; s++) {
            if (!name.equals(this.names[s])) continue;
            if (this.seated[s] != null) {
                byte[] text = ("\u7528\u6237\u540d[" + name + "]\u5df2\u5728\u684c\u4e0a\uff0c\u8bf7\u6362\u4e00\u4e2a\u540d\u5b57\u3002").getBytes(StandardCharsets.UTF_8);
                byte[] notice = message(NOTICE, 8 + text.length);
                System.arraycopy(text, 0, notice, 8, text.length);
                client.send(notice);
                return;
            }
            this.seated[s] = client;
            client.seat = s;
            client.send(this.roomInfo(s, 2));
            byte[] back = message(BACK, 32);
            putText(back, 8, name, 20);
            putInt(back, 28, s);
            this.broadcast(back, -1, s);
            this.replay(client);
            return;
        }
        for (int s = 0; s < this.clientSeats; s++) {
            if (this.phase == 0 && this.names[s] == null) {
                this.names[s] = name;
                this.seated[s] = client;
                client.seat = s;
                this.seatsChanged();
                return;
            }
        }
        client.seat = -1;
        client.send(this.roomInfo(0, this.phase > 0 ? 3 : 1));
        this.replay(client);
    }

    void replay(Client client) {
        if (this.phase == 0) return;
        byte[] on = this.sub(48, 1);
        client.send(on);
        for (Object[] entry : this.history) {
            int only = (Integer) entry[1];
            if ((only == -1 || only == client.seat) && (Integer) entry[2] != client.seat) client.send((byte[]) entry[0]);
        }
        client.send(this.sub(48, 0));
    }

    synchronized void left(Client client) {
        this.clients.remove(client);
        int s = client.seat;
        if (s < 0 || this.seated[s] != client) return;
        this.seated[s] = null;
        if (this.phase == 0) {
            this.names[s] = null;
            this.seatsChanged();
            return;
        }
        byte[] lost = message(LOST, 32);
        putText(lost, 8, client.name, 20);
        putInt(lost, 28, s);
        this.broadcast(lost, -1, s);
        if (this.phase == 1) this.standIn(s);
        if (this.phase == 2 && this.hqChooser == s) {
            this.standInFlag(s);
        } else if (this.phase == 2 && this.turn == s && this.hqChooser == -1) {
            this.awaitLost(s);
        }
    }

    /** While idle, a seat taken or freed gives every seated client the room anew; hands go down. */
    void seatsChanged() {
        for (int s = 0; s < 4; s++) {
            this.ready[s] = this.isBot(s);
            if (this.seated[s] != null) this.seated[s].send(this.roomInfo(s, 0));
        }
        for (int s = this.clientSeats; s < 4; s++) this.broadcast(this.readyMessage(s));
    }

    byte[] readyMessage(int seat) {
        byte[] data = message(READY, 32);
        putText(data, 8, this.names[seat], 20);
        putInt(data, 28, seat);
        return data;
    }

    void startWhenReady() {
        for (int s = 0; s < 4; s++) if (!this.ready[s] || this.names[s] == null) return;
        this.phase = 1;
        this.history.clear();
        this.colours = new int[]{-1, -1, -1, -1};
        this.hands = new int[4][];
        this.laidOut = new boolean[4];
        this.out = new boolean[4];
        this.outReason = new int[4];
        this.delays = new int[4];
        this.owner = new int[17][17];
        this.types = new int[17][17];
        for (int[] row : this.owner) java.util.Arrays.fill(row, -1);
        this.flagCells = new int[4][];
        this.quietMoves = 0;
        this.hqChooser = -1;
        this.drawFrom = -1;
        this.pool = new ArrayList<>();
        for (int set = 0; set < 4; set++) {
            for (int t = 0; t < SET.length; t++) for (int i = 0; i < SET[t]; i++) this.pool.add(t);
        }
        this.broadcast(this.sub(16, this.firstSeat));
        this.askColour(this.firstSeat);
    }

    void askColour(int seat) {
        this.colourTurn = seat;
        this.broadcast(this.sub(1, seat));
        if (this.standsIn(seat)) this.standIn(seat);
    }

    /** Bots, and client seats that are out or without a connection. */
    boolean standsIn(int seat) {
        return this.seated[seat] == null || this.out[seat];
    }

    /** What a stand-in does in the colour phase, also for a seat that is out or lost: the lowest free colour, the hand as dealt. */
    void standIn(int seat) {
        if (this.colours[seat] == -1) {
            if (this.colourTurn != seat) return;
            int c = 0;
            while (this.colourTaken(c)) c++;
            this.colourChosen(seat, c);
            return;
        }
        byte[] layout = message(LAYOUT, 312);
        putInt(layout, 8, seat);
        for (int i = 0; i < 25; i++) {
            int[] cell = rotate(HOME[i][0], HOME[i][1], seat - 3);
            putInt(layout, 12 + i * 12, this.hands[seat][i]);
            putInt(layout, 16 + i * 12, cell[0]);
            putInt(layout, 20 + i * 12, cell[1]);
        }
        this.layout(seat, layout);
    }

    boolean colourTaken(int c) {
        for (int s = 0; s < 4; s++) if (this.colours[s] == c) return true;
        return false;
    }

    void colourChosen(int seat, int colour) {
        if (this.phase != 1 || this.colours[seat] != -1 || colour < 0 || colour > 3 || this.colourTaken(colour)) return;
        this.colours[seat] = colour;
        byte[] data = message(COLOUR, 16);
        putInt(data, 8, seat);
        putInt(data, 12, colour);
        this.broadcast(data);
        this.deal(seat);
        if (this.standsIn(seat)) this.standIn(seat);
        for (int i = 1; i < 4; i++) {
            int next = (seat + i) % 4;
            if (this.colours[next] == -1) {
                this.askColour(next);
                return;
            }
        }
    }

    /** 25 pieces drawn at random from what is left of the four sets. */
    void deal(int seat) {
        Collections.shuffle(this.pool, this.random);
        this.hands[seat] = new int[25];
        byte[] data = message(HAND, 112);
        for (int i = 0; i < 25; i++) {
            this.hands[seat][i] = this.pool.remove(this.pool.size() - 1);
            putInt(data, 12 + i * 4, this.hands[seat][i]);
        }
        putInt(data, 8, seat);
        this.broadcast(data, seat, NOBODY);
    }

    void layout(int seat, byte[] data) {
        if (this.phase != 1 || this.laidOut[seat] || this.hands[seat] == null) return;
        this.laidOut[seat] = true;
        if (!this.out[seat]) {
            byte[] masked = data.clone();
            for (int i = 0; i < 25; i++) {
                int x = getInt(data, 16 + i * 12);
                int y = getInt(data, 20 + i * 12);
                this.owner[x][y] = seat;
                this.types[x][y] = getInt(data, 12 + i * 12);
                putInt(masked, 12 + i * 12, -1);
            }
            this.broadcast(data, seat, NOBODY);
            this.broadcast(masked, -1, seat);
        }
        for (int s = 0; s < 4; s++) if (!this.laidOut[s]) return;
        this.phase = 2;
        this.broadcast(this.sub(32, 0));
        this.nextTurn(this.firstSeat + 3);
    }

    /** Gives the turn to the next seat in play; stand-ins pass at once. */
    void nextTurn(int from) {
        for (int i = 1; i <= 4 && this.phase == 2; i++) {
            int s = (from + i) % 4;
            if (this.out[s]) continue;
            this.broadcast(this.sub(2, s));
            this.turn = s;
            this.turns++;
            if (this.seated[s] == null && !this.isBot(s)) this.awaitLost(s);
            if (!this.isBot(s)) return;
        }
    }

    void move(int seat, int fx, int fy, int tx, int ty) {
        if (fx < 0 || fx > 16 || fy < 0 || fy > 16 || tx < 0 || tx > 16 || ty < 0 || ty > 16) return;
        if (this.owner[fx][fy] != seat || this.owner[tx][ty] != -1 && this.owner[tx][ty] % 2 == seat % 2) return;
        int a = this.types[fx][fy];
        int defender = this.owner[tx][ty];
        int d = this.types[tx][ty];
        int result;
        if (defender == -1) {
            result = 3;
        } else if (d == 9 || d == 11 && a == 0) {
            result = 1;
        } else if (a == 10 || d == 10 || d == 11 || a == d) {
            result = 0;
        } else {
            result = a > d ? 1 : -1;
        }
        int flagOwner = -1;
        for (int s = 0; s < 4; s++) {
            if (s % 2 != seat % 2 && this.flagCells[s] != null && this.flagCells[s][0] == tx && this.flagCells[s][1] == ty && result > 0) flagOwner = s;
        }
        this.owner[fx][fy] = -1;
        if (result > 0) {
            this.owner[tx][ty] = seat;
            this.types[tx][ty] = a;
        } else if (result == 0) {
            this.owner[tx][ty] = -1;
        }
        byte[] data = message(RESULT, 36);
        putInt(data, 8, seat);
        putInt(data, 16, fx);
        putInt(data, 20, fy);
        putInt(data, 24, tx);
        putInt(data, 28, ty);
        putInt(data, 32, result);
        this.broadcast(data);
        if (result == -1 && a == 0) {
            byte[] reveal = this.sub(8, defender);
            putInt(reveal, 8, packText(String.valueOf(d)));
            putShort(reveal, 16, ty);
            putShort(reveal, 18, tx);
            this.broadcast(reveal, -1, (defender + 2) % 4);
        }
        this.firstSeat = seat;
        this.quietMoves = result == 3 ? this.quietMoves + 1 : 0;
        if (d == 9 && result == 1 && this.count(defender, 9) == 0) flagOwner = defender;
        if (flagOwner != -1) this.defeat(flagOwner, 0);
        for (int s = 0; s < 4 && this.phase == 2; s++) {
            if (!this.out[s] && this.count(s, -1) == this.count(s, 9) + this.count(s, 11)) this.defeat(s, 1);
        }
        if (this.phase != 2) return;
        if (this.quietMoves >= 40) {
            this.outcome(2, -1);
            return;
        }
        int lost = result == 1 ? defender : (result == -1 ? seat : -2);
        int[] losers = result == 0 ? new int[]{seat, defender} : new int[]{lost};
        for (int s : losers) {
            if (s < 0 || this.out[s] || this.flagCells[s] != null) continue;
            if ((s == seat ? a : d) == 8 && this.count(s, 8) == 0 && this.count(s, 9) == 0) {
                this.hqChooser = s;
                this.broadcast(this.sub(3, s));
                if (this.seated[s] == null) this.standInFlag(s);
                return;
            }
        }
        if (this.turn == seat) this.nextTurn(seat);
    }

    /** Pieces of the seat on the board; type -1 counts all. */
    int count(int seat, int type) {
        int n = 0;
        for (int x = 0; x < 17; x++) {
            for (int y = 0; y < 17; y++) if (this.owner[x][y] == seat && (type == -1 || this.types[x][y] == type)) n++;
        }
        return n;
    }

    /** A stand-in, or a lost seat, raises its flag in the left headquarters. */
    void standInFlag(int seat) {
        int[] cell = rotate(7, 16, seat - 3);
        this.raiseFlag(seat, cell[0], cell[1]);
    }

    void raiseFlag(int seat, int x, int y) {
        this.hqChooser = -1;
        this.flagCells[seat] = new int[]{x, y};
        byte[] data = this.sub(80, seat);
        putInt(data, 8, packText(String.valueOf(seat)));
        putShort(data, 16, y);
        putShort(data, 18, x);
        this.broadcast(data);
        this.nextTurn(this.turn);
    }

    void checkDraw() {
        for (int s = 0; s < 4; s++) if (s != this.drawFrom && !this.out[s] && !this.drawAgreed[s]) return;
        this.drawFrom = -1;
        this.outcome(1, -1);
    }

    void defeat(int seat, int reason) {
        if (this.out[seat]) return;
        this.out[seat] = true;
        this.outReason[seat] = reason;
        byte[] data = this.sub(9, seat);
        putShort(data, 16, reason);
        putShort(data, 18, seat);
        this.broadcast(data);
        for (int x = 0; x < 17; x++) {
            for (int y = 0; y < 17; y++) if (this.owner[x][y] == seat) this.owner[x][y] = -1;
        }
        if (this.hqChooser == seat) this.hqChooser = -1;
        if (this.out[seat % 2] && this.out[seat % 2 + 2]) {
            this.outcome(0, 1 - seat % 2);
            return;
        }
        boolean client = false;
        for (int s = 0; s < 4; s++) client |= !this.out[s] && !this.isBot(s);
        if (!client) {
            this.outcome(0, 1 - seat % 2);
            return;
        }
        if (this.phase == 1) this.standIn(seat);
        if (this.drawFrom != -1) this.checkDraw();
        if (this.phase == 2 && this.turn == seat) this.nextTurn(seat);
    }

    /** code 1 draw agreed, 2 forty quiet moves, 0 a win for team winner (seats winner and winner + 2). */
    void outcome(int code, int winner) {
        byte[] data = this.sub(10, code);
        putInt(data, 8, winner < 0 ? 0 : packText(String.valueOf(winner)));
        this.broadcast(data);
        if (code == 0) {
            byte[] totals = message(SCORES, 24);
            for (int s = 0; s < 4; s++) {
                this.scores[s] += (s % 2 == winner ? 10 : -10) - (this.outReason[s] >= 3 && this.out[s] ? 10 : 0);
                putInt(totals, 8 + s * 4, this.scores[s]);
            }
            this.broadcast(totals);
        }
        this.phase = 0;
        this.history.clear();
        boolean freed = false;
        for (int s = 0; s < 4; s++) {
            this.ready[s] = this.isBot(s);
            if (!this.isBot(s) && this.seated[s] == null) {
                this.names[s] = null;
                freed = true;
            }
        }
        if (freed) {
            this.seatsChanged();
            return;
        }
        for (int s = this.clientSeats; s < 4; s++) this.broadcast(this.readyMessage(s));
    }

    static final class Client implements Runnable {
        final TableServer server;
        final Socket socket;
        final DataOutputStream output;
        String name = "";
        /** -2 not at the table yet, -1 onlooker, else the seat. */
        int seat = -2;
        boolean inChat;

        Client(TableServer server, Socket socket) throws IOException {
            this.server = server;
            this.socket = socket;
            this.output = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void send(byte[] data) {
            try {
                this.output.write(data);
                this.output.flush();
            } catch (IOException e) {
                try {
                    this.socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        public void run() {
            synchronized (this.server) {
                this.server.clients.add(this);
            }
            try {
                DataInputStream input = new DataInputStream(this.socket.getInputStream());
                while (true) {
                    int code = input.readInt();
                    int length = input.readInt();
                    byte[] data = message(code, (code < 0 ? 12 : 8) + length);
                    input.readFully(data, 8, data.length - 8);
                    this.server.handle(this, data);
                }
            } catch (IOException | RuntimeException e) {
                if (e instanceof RuntimeException) e.printStackTrace();
            }
            try {
                this.socket.close();
            } catch (IOException ignored) {
            }
            this.server.left(this);
        }
    }
}
