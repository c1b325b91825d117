/*
 * Stand-in for the game engine's hex coordinates, which can't be had here: a column and row on a
 * hex board whose odd columns sit half a hex lower, and the distance between two hexes.
 */
package megamek.common.board;

/**
 * A hex on the board.
 */
public final class Coords {
    private final int x;
    private final int y;

    /** The hex at column {@code x}, row {@code y}. */
    public Coords(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** The column. */
    public int getX() {
        return x;
    }

    /** The row. */
    public int getY() {
        return y;
    }

    /** Hexes from this hex to {@code other}. */
    public int distance(Coords other) {
        int dq = other.x - x;
        int dr = (other.y - (other.x - (other.x & 1)) / 2) - (y - (x - (x & 1)) / 2);
        return (Math.abs(dq) + Math.abs(dr) + Math.abs(dq + dr)) / 2;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Coords c && c.x == x && c.y == y;
    }

    @Override
    public int hashCode() {
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
