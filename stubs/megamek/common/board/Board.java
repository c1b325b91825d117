/*
 * Stand-in for the game engine's board, which can't be had here: a width by height field of hexes,
 * clear but for the buildings put on it, each building one hex with its floors, CF and armour.
 */
package megamek.common.board;

import java.util.HashMap;
import java.util.Map;

import megamek.common.Hex;
import megamek.common.units.IBuilding;

/**
 * The board a battle is fought on.
 */
public final class Board {
    /** Terrain type of a building; its level is the number of floors. */
    private static final int BUILDING = 24;

    private final int width;
    private final int height;
    private final Map<Coords, Hex> hexes = new HashMap<>();
    private final Map<Coords, IBuilding> buildings = new HashMap<>();

    /** A clear board of {@code width} columns and {@code height} rows. */
    public Board(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The board's id; a battle here has one board. */
    public int getBoardId() {
        return 0;
    }

    /** Columns. */
    public int getWidth() {
        return width;
    }

    /** Rows. */
    public int getHeight() {
        return height;
    }

    /** Whether the hex lies on the board. */
    public boolean contains(Coords c) {
        return c.getX() >= 0 && c.getY() >= 0 && c.getX() < width && c.getY() < height;
    }

    /** The hex at {@code c}, or null off the board. */
    public Hex getHex(Coords c) {
        return contains(c) ? hexes.getOrDefault(c, new Hex()) : null;
    }

    /** Puts a building of {@code floors} floors, {@code cf} construction factor and {@code armor} at {@code at}. */
    public void addBuilding(Coords at, int floors, int cf, int armor) {
        hexes.put(at, new Hex(BUILDING, floors));
        buildings.put(at, new IBuilding() {
            @Override
            public boolean hasCFIn(Coords c) {
                return at.equals(c) && cf > 0;
            }

            @Override
            public int getCurrentCF(Coords c) {
                return at.equals(c) ? cf : 0;
            }

            @Override
            public int getArmor(Coords c) {
                return at.equals(c) ? armor : 0;
            }

            @Override
            public double getDamageToScale() {
                return 1;
            }
        });
    }

    /** The building at {@code c}, or null. */
    public IBuilding getBuildingAt(Coords c) {
        return buildings.get(c);
    }
}
