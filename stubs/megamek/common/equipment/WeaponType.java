/*
 * Stand-in for the game engine's weapon type, which can't be had here: a name, damage (-2 for a
 * cluster weapon, whose rack size counts its missiles) and short, medium and long range.
 */
package megamek.common.equipment;

import megamek.common.ToHitData;

/**
 * A kind of weapon.
 */
public final class WeaponType {
    private final String name;
    private final int damage;
    private final int rackSize;
    private final int shortRange;
    private final int mediumRange;
    private final int longRange;

    /** A weapon dealing {@code damage} (-2: a cluster of {@code rackSize}) out to the three ranges. */
    public WeaponType(String name, int damage, int rackSize, int shortRange, int mediumRange, int longRange) {
        this.name = name;
        this.damage = damage;
        this.rackSize = rackSize;
        this.shortRange = shortRange;
        this.mediumRange = mediumRange;
        this.longRange = longRange;
    }

    /** The weapon's name. */
    public String getName() {
        return name;
    }

    /** Damage of a hit; -2 for a cluster weapon. */
    public int getDamage() {
        return damage;
    }

    /** Damage of a hit at {@code range}: 0 past long range. */
    public int getDamage(int range) {
        return range <= longRange ? damage : 0;
    }

    /** Missiles in a cluster weapon's rack. */
    public int getRackSize() {
        return rackSize;
    }

    /** To-hit modifier at {@code range}: 0 short, 2 medium, 4 long, else impossible. */
    public int getRangeModifier(int range) {
        return range <= shortRange ? 0 : range <= mediumRange ? 2 : range <= longRange ? 4 : ToHitData.IMPOSSIBLE;
    }
}
