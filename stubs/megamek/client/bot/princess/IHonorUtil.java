/*
 * Stand-in for the game engine's honour tracker, which can't be had here: which enemies count as
 * broken and are spared.
 */
package megamek.client.bot.princess;

import megamek.common.units.Entity;

/**
 * Whom a bot spares as broken.
 */
public interface IHonorUtil {
    /** Whether {@code enemy} counts as broken, so the bot does not attack it. */
    boolean isEnemyBroken(Entity enemy, boolean forcedWithdrawal);
}
