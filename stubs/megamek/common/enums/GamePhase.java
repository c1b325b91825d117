/*
 * Stand-in for the game engine's phases, which can't be had here: the three a bot plays a turn in.
 */
package megamek.common.enums;

/**
 * A phase of a game round.
 */
public enum GamePhase {
    /** Units move. */
    MOVEMENT,
    /** Units fire their weapons. */
    FIRING,
    /** Units punch and kick. */
    PHYSICAL
}
