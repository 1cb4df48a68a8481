/*
 * A rectangle with a corner and a size that starts at zero, set in one call and hit-tested by
 * point.
 */
package unnamed;

public final class Bounds {
    public int x;
    public int y;
    public int width;
    public int height;

    public Bounds(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Half-open test: with x 10 and width 5, x 10 to 14 hits and 15 misses. A zero width or height
     * never hits.
     */
    public final boolean contains(int x, int y) {
        return x >= this.x && x < this.x + this.width && y >= this.y && y < this.y + this.height;
    }
}
