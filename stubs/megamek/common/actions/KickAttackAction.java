/*
 * Stand-in for the game engine's kick, which can't be had here.
 */
package megamek.common.actions;

/**
 * A kick at an adjacent target.
 */
public final class KickAttackAction extends AttackAction {
    /** Unit {@code entityId} kicks the target. */
    public KickAttackAction(int entityId, int targetType, int targetId) {
        super(entityId, targetType, targetId);
    }
}
