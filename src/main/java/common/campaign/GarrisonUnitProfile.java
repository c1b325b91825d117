/*
 * What a unit's weapons typically deal at a range: each weapon's damage there, a cluster weapon
 * (damage -2) at the cluster table's roll of 7.
 */
package common.campaign;

import megamek.common.compute.Compute;
import megamek.common.equipment.WeaponMounted;
import megamek.common.equipment.WeaponType;
import megamek.common.units.Entity;

/**
 * A unit's firepower by range.
 */
public final class GarrisonUnitProfile {
    private final Entity unit;

    /** The profile of {@code unit}. */
    public GarrisonUnitProfile(Entity unit) {
        this.unit = unit;
    }

    /** Damage {@code unit}'s weapons typically deal when they hit at {@code range}. */
    public double typical(int range) {
        double sum = 0;
        for (final WeaponMounted m : unit.getWeaponList()) {
            final WeaponType type = m.getType();
            final int damage = type.getDamage(range);
            sum += damage == -2 ? Compute.calculateClusterHitTableAmount(7, type.getRackSize()) : Math.max(0, damage);
        }
        return sum;
    }
}
