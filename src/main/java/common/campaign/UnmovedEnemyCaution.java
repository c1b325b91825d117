/*
 * How much a garrison's move ranking fears an enemy that hasn't moved yet this phase: that enemy's
 * expected damage counts at the caution percent, read from the bot on every use. Also the 2d6 odds
 * the garrison classes price hits with.
 */
package common.campaign;

import java.util.function.IntSupplier;

import megamek.common.units.Entity;

/**
 * Caution toward enemies still to move.
 */
public final class UnmovedEnemyCaution {
    private final IntSupplier percent;

    /** Caution at the percent {@code percent} gives at each use. */
    UnmovedEnemyCaution(IntSupplier percent) {
        this.percent = percent;
    }

    /**
     * @return {@code damage} that {@code enemy} can deal, at the caution percent while it hasn't
     *         moved yet this phase
     */
    public double weigh(Entity enemy, double damage) {
        return enemy.isDone() ? damage : damage * percent.getAsInt() / 100.0;
    }

    /** The chance that 2d6 rolls {@code target} or more. */
    public static double hitChance(int target) {
        int ways = 0;
        for (int roll = Math.max(2, target); roll <= 12; roll++) {
            ways += 6 - Math.abs(roll - 7);
        }
        return ways / 36.0;
    }
}
