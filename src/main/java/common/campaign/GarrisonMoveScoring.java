/*
 * The ways a garrison bot may score its moves.
 */
package common.campaign;

/**
 * How a garrison bot's ground moves are scored.
 */
public enum GarrisonMoveScoring {
    /** The garrison scoring: damage dealt from the end hex less damage taken there. */
    DEFAULT,
    /** The stock scoring. */
    PRINCESS
}
