package unnamed;

public final class Bounds {
    public int x;
    public int y;
    public int width;
    public int height;

    public Bounds(int n, int n2) {
        this.x = n;
        this.y = n2;
    }

    public final void set(int n, int n2, int n3, int n4) {
        this.x = n;
        this.y = n2;
        this.width = n3;
        this.height = n4;
    }

    public final boolean contains(int n, int n2) {
        return n >= this.x && n < this.x + this.width && n2 >= this.y && n2 < this.y + this.height;
    }
}
