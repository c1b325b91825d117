/*
 * Stand-in for the game engine's weapon attack, which can't be had here: one weapon of a unit fired
 * at a target, and the to-hit number of such a shot from the shooter's gunnery and the range.
 */
package megamek.common.actions;

import megamek.common.ToHitData;
import megamek.common.compute.Compute;
import megamek.common.equipment.WeaponMounted;
import megamek.common.game.Game;
import megamek.common.units.Entity;
import megamek.common.units.Targetable;

/**
 * A shot of one weapon.
 */
public final class WeaponAttackAction extends AttackAction {
    private final int weaponId;

    /** Unit {@code entityId} fires weapon {@code weaponId} at the target. */
    public WeaponAttackAction(int entityId, int targetType, int targetId, int weaponId) {
        super(entityId, targetType, targetId);
        this.weaponId = weaponId;
    }

    /** A copy of {@code other}. */
    public WeaponAttackAction(WeaponAttackAction other) {
        this(other.getEntityId(), other.getTargetType(), other.getTargetId(), other.weaponId);
    }

    /** The equipment number of the weapon fired. */
    public int getWeaponId() {
        return weaponId;
    }

    /** The to-hit number of unit {@code attackerId}'s weapon {@code weaponId} at {@code target}. */
    public static ToHitData toHit(Game game, int attackerId, Targetable target, int weaponId, boolean isStrafing) {
        Entity attacker = game.getEntity(attackerId);
        WeaponMounted weapon = attacker == null ? null : attacker.getEquipment(weaponId);
        if (weapon == null || attacker.getPosition() == null || target == null || target.getPosition() == null) {
            return new ToHitData(ToHitData.IMPOSSIBLE);
        }
        return Compute.toHit(attacker, weapon.getType(), attacker.getPosition().distance(target.getPosition()));
    }
}
