/*
 * Stand-in for the game engine's fire control, which can't be had here: the worth of a target,
 * alike for every unit in the stock one.
 */
package megamek.client.bot.princess;

import megamek.common.units.Entity;

/**
 * Values the targets a bot may fire at.
 */
public class FireControl {
    /** What a point of damage to {@code target} is worth. */
    public double targetValueMultiplier(Entity target) {
        return 1;
    }
}
