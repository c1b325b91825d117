/*
 * Stand-in for the game engine's kinds of move step, which can't be had here.
 */
package megamek.common.enums;

/**
 * What one step of a move does.
 */
public enum MoveStepType {
    /** A step into a neighbouring hex. */
    FORWARDS,
    /** Running into an enemy. */
    CHARGE,
    /** Jumping onto an enemy. */
    DFA,
    /** Ramming an enemy. */
    RAM,
    /** Leaving the board. */
    FLEE
}
