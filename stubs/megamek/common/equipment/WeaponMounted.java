/*
 * Stand-in for the game engine's mounted weapon, which can't be had here: a weapon type on a unit.
 */
package megamek.common.equipment;

/**
 * A weapon mounted on a unit.
 */
public final class WeaponMounted {
    private final WeaponType type;

    /** A mounted weapon of {@code type}. */
    public WeaponMounted(WeaponType type) {
        this.type = type;
    }

    /** Its type. */
    public WeaponType getType() {
        return type;
    }
}
