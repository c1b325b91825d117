/*
 * Stand-in for the game engine's combat arithmetic, which can't be had here: to-hit numbers from
 * gunnery and range (piloting for punches and kicks), expected damage as damage times the chance
 * that 2d6 makes the to-hit number, the cluster table as a share of the rack growing with the roll,
 * and punch and kick damage from the unit's weight.
 */
package megamek.common.compute;

import megamek.client.bot.PhysicalOption;
import megamek.common.ToHitData;
import megamek.common.actions.WeaponAttackAction;
import megamek.common.equipment.WeaponMounted;
import megamek.common.equipment.WeaponType;
import megamek.common.game.Game;
import megamek.common.units.Entity;
import megamek.common.units.Targetable;

/**
 * Combat numbers.
 */
public final class Compute {
    private Compute() {
    }

    /** The chance that 2d6 rolls {@code target} or more. */
    public static double oddsAtLeast(int target) {
        int ways = 0;
        for (int roll = Math.max(2, target); roll <= 12; roll++) {
            ways += 6 - Math.abs(roll - 7);
        }
        return ways / 36.0;
    }

    /** Missiles of a {@code rackSize} rack that hit on a cluster roll of {@code roll}. */
    public static int calculateClusterHitTableAmount(int roll, int rackSize) {
        return (int) Math.max(1, Math.round(rackSize * Math.min(12, Math.max(2, roll)) / 12.0));
    }

    /** The to-hit number of {@code attacker}'s weapon of {@code type} at {@code range}. */
    public static ToHitData toHit(Entity attacker, WeaponType type, int range) {
        int modifier = type.getRangeModifier(range);
        return new ToHitData(modifier == ToHitData.IMPOSSIBLE ? modifier : attacker.getGunnery() + modifier);
    }

    /** Expected damage of the shot {@code waa}. */
    public static double getExpectedDamage(Game game, WeaponAttackAction waa, boolean assumeHit) {
        Entity attacker = game.getEntity(waa.getEntityId());
        WeaponMounted weapon = attacker == null ? null : attacker.getEquipment(waa.getWeaponId());
        Targetable target = waa.getTargetType() == Targetable.TYPE_ENTITY ? game.getEntity(waa.getTargetId()) : null;
        if (weapon == null || attacker.getPosition() == null || target == null || target.getPosition() == null) {
            return 0;
        }
        return expected(attacker, weapon.getType(), attacker.getPosition().distance(target.getPosition()));
    }

    /** Expected damage of all of {@code attacker}'s weapons at {@code range}. */
    public static double getExpectedDamage(Entity attacker, int range) {
        double sum = 0;
        for (WeaponMounted m : attacker.getWeaponList()) {
            sum += expected(attacker, m.getType(), range);
        }
        return sum;
    }

    private static double expected(Entity attacker, WeaponType type, int range) {
        int damage = type.getDamage(range);
        if (damage == -2) {
            damage = calculateClusterHitTableAmount(7, type.getRackSize());
        }
        return Math.max(0, damage) * oddsAtLeast(toHit(attacker, type, range).getValue());
    }

    /** The to-hit number of {@code attacker}'s punches and kicks. */
    public static ToHitData getPhysicalToHit(Entity attacker) {
        return new ToHitData(attacker.getPiloting());
    }

    /** Damage of {@code attacker}'s punch (a tenth of its weight) or kick (a fifth). */
    public static int getPhysicalDamage(Entity attacker, int type) {
        return type == PhysicalOption.KICK ? (int) (attacker.getWeight() / 5) : (int) Math.ceil(attacker.getWeight() / 10);
    }
}
