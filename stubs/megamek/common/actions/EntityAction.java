/*
 * Stand-in for the game engine's unit action, which can't be had here.
 */
package megamek.common.actions;

/**
 * Something a unit does in a phase.
 */
public interface EntityAction {
    /** The acting unit's id. */
    int getEntityId();
}
