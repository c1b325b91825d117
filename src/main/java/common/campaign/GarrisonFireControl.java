/*
 * The garrison's fire control: a target is worth more the more damage it can deal, its threat being
 * the peak of its typical damage over the ranges.
 */
package common.campaign;

import megamek.client.bot.princess.FireControl;
import megamek.common.units.Entity;

/**
 * Values targets by their threat.
 */
public class GarrisonFireControl extends FireControl {
    /** Threat that doubles a target's value. */
    static final double THREAT_SCALE = 20;

    /** 1 plus the target's peak typical damage over {@link #THREAT_SCALE}. */
    @Override
    public double targetValueMultiplier(Entity target) {
        final GarrisonUnitProfile profile = new GarrisonUnitProfile(target);
        double peak = 0;
        for (int range = 1; range <= 30; range++) {
            peak = Math.max(peak, profile.typical(range));
        }
        return 1 + peak / THREAT_SCALE;
    }
}
