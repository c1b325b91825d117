/*
 * Stand-in for the game engine's attack target, which can't be had here: a unit or a building, with
 * an id and a position.
 */
package megamek.common.units;

import megamek.common.board.Coords;

/**
 * Something an attack can aim at.
 */
public interface Targetable {
    /** Target type of a unit. */
    int TYPE_ENTITY = 0;
    /** Target type of a building. */
    int TYPE_BUILDING = 3;

    /** The target's id among targets of its type. */
    int getId();

    /** Where the target stands. */
    Coords getPosition();
}
