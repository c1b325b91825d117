/*
 * Stand-in for the game engine's attack, which can't be had here: a unit aiming at a target given
 * by its type and id.
 */
package megamek.common.actions;

/**
 * An attack by a unit.
 */
public class AttackAction implements EntityAction {
    private final int entityId;
    private int targetType;
    private int targetId;

    /** Unit {@code entityId} attacks the target of {@code targetType} and {@code targetId}. */
    public AttackAction(int entityId, int targetType, int targetId) {
        this.entityId = entityId;
        this.targetType = targetType;
        this.targetId = targetId;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    /** The target's type, as in {@link megamek.common.units.Targetable}. */
    public int getTargetType() {
        return targetType;
    }

    /** Re-aims the attack at a target of another type. */
    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    /** The target's id. */
    public int getTargetId() {
        return targetId;
    }

    /** Re-aims the attack at target {@code targetId}. */
    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }
}
