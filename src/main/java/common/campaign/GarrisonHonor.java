/*
 * The garrison's honour: a garrison defends its world, so no enemy on it counts as broken and
 * spared.
 */
package common.campaign;

import megamek.client.bot.princess.IHonorUtil;
import megamek.common.units.Entity;

/**
 * Spares no enemy as broken.
 */
final class GarrisonHonor implements IHonorUtil {
    /** False: a garrison counts no enemy on its world as broken. */
    @Override
    public boolean isEnemyBroken(Entity enemy, boolean forcedWithdrawal) {
        return false;
    }
}
