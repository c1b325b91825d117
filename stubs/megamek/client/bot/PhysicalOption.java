/*
 * Stand-in for the game engine's physical attack choice, which can't be had here: a punch or kick
 * by a unit at an adjacent enemy, with its expected damage.
 */
package megamek.client.bot;

import megamek.common.units.Entity;

/**
 * A physical attack a bot may make.
 */
public final class PhysicalOption {
    /** A punch. */
    public static final int PUNCH = 1;
    /** A kick. */
    public static final int KICK = 2;

    private final Entity target;
    private final double expectedDmg;
    private final int type;

    /** {@code attacker}'s attack of {@code type} at {@code target}, expected to deal {@code expectedDmg}. */
    public PhysicalOption(Entity attacker, Entity target, double expectedDmg, int type) {
        this.target = target;
        this.expectedDmg = expectedDmg;
        this.type = type;
    }

    /** The unit attacked. */
    public Entity getTarget() {
        return target;
    }

    /** Expected damage. */
    public double getExpectedDmg() {
        return expectedDmg;
    }

    /** {@link #PUNCH} or {@link #KICK}. */
    public int getType() {
        return type;
    }
}
