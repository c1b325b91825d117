/*
 * Stand-in for the game engine's hex, which can't be had here: clear, or holding one terrain type
 * at a level.
 */
package megamek.common;

/**
 * One hex's terrain.
 */
public final class Hex {
    private final int terrain;
    private final int level;

    /** A clear hex. */
    public Hex() {
        this(-1, 0);
    }

    /** A hex holding terrain {@code terrain} at {@code level}. */
    public Hex(int terrain, int level) {
        this.terrain = terrain;
        this.level = level;
    }

    /** Whether the hex holds terrain {@code type}. */
    public boolean containsTerrain(int type) {
        return type == terrain;
    }

    /** The level of terrain {@code type} here, 0 when absent. */
    public int terrainLevel(int type) {
        return type == terrain ? level : 0;
    }
}
