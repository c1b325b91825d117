/*
 * Stand-in for the game engine's move step, which can't be had here: its kind, the hex it reaches
 * and, for a charge, its target.
 */
package megamek.common.moves;

import megamek.common.board.Coords;
import megamek.common.enums.MoveStepType;
import megamek.common.game.Game;
import megamek.common.units.Targetable;

/**
 * One step of a move.
 */
public final class MoveStep {
    private final MoveStepType type;
    private final Coords position;
    private final Targetable target;

    /** A step of {@code type} to {@code position}, aimed at {@code target} or null. */
    public MoveStep(MoveStepType type, Coords position, Targetable target) {
        this.type = type;
        this.position = position;
        this.target = target;
    }

    /** What the step does. */
    public MoveStepType getType() {
        return type;
    }

    /** The hex the step reaches. */
    public Coords getPosition() {
        return position;
    }

    /** What the step attacks, or null. */
    public Targetable getTarget(Game game) {
        return target;
    }

    /** Whether the step drops bombs from a hovering craft; no unit here flies. */
    public boolean isVTOLBombingStep() {
        return false;
    }
}
