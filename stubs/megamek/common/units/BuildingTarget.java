/*
 * Stand-in for the game engine's building target, which can't be had here: a building hex aimed
 * at, its id made from the hex's column and row.
 */
package megamek.common.units;

import megamek.common.board.Board;
import megamek.common.board.Coords;

/**
 * A building hex as the target of an attack.
 */
public final class BuildingTarget implements Targetable {
    private final Coords at;

    /** The building hex {@code at} on {@code board}; {@code ignite} asks to set it afire. */
    public BuildingTarget(Coords at, Board board, boolean ignite) {
        this.at = at;
    }

    /** The hex of the building target {@code id}. */
    public static Coords position(int id) {
        return new Coords(id / 1000, id % 1000);
    }

    @Override
    public int getId() {
        return at.getX() * 1000 + at.getY();
    }

    @Override
    public Coords getPosition() {
        return at;
    }
}
