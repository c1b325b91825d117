/*
 * Stand-in for the game engine's punch, which can't be had here.
 */
package megamek.common.actions;

/**
 * A punch at an adjacent target.
 */
public final class PunchAttackAction extends AttackAction {
    /** Unit {@code entityId} punches the target. */
    public PunchAttackAction(int entityId, int targetType, int targetId) {
        super(entityId, targetType, targetId);
    }
}
