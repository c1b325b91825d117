/*
 * Stand-in for the game engine's building, which can't be had here: its construction factor,
 * armour and damage scale in each of its hexes.
 */
package megamek.common.units;

import megamek.common.board.Coords;

/**
 * A building on the board.
 */
public interface IBuilding {
    /** Whether the building stands in {@code c}. */
    boolean hasCFIn(Coords c);

    /** Its construction factor left in {@code c}. */
    int getCurrentCF(Coords c);

    /** Its armour in {@code c}. */
    int getArmor(Coords c);

    /** How much weapon damage one point of building damage takes. */
    double getDamageToScale();
}
