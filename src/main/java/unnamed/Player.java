/*
 * Holds one seat's data, filled from ROOM_INFO. reset clears status and rank but keeps name, seat,
 * side and score.
 */
package unnamed;

/**
 * A seat's player. side is the team (seat % 2); status 1 seated, 2 ready, 4 connection lost.
 */
public final class Player {
    public int seat;
    public String name = "";
    public int side;
    public int status;
    public int rank;
    public int score;

    public final void reset() {
        this.status = 0;
        this.rank = 0;
    }
}
