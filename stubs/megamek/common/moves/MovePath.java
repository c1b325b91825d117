/*
 * Stand-in for the game engine's move, which can't be had here: a unit's steps in order; no steps
 * means it stands still.
 */
package megamek.common.moves;

import java.util.Vector;

import megamek.common.board.Coords;
import megamek.common.enums.MoveStepType;
import megamek.common.game.Game;
import megamek.common.units.Entity;
import megamek.common.units.Targetable;

/**
 * The move of one unit in the movement phase.
 */
public final class MovePath {
    private final Entity entity;
    private final Vector<MoveStep> steps = new Vector<>();

    /** A move of {@code entity} with no steps yet: standing still. */
    public MovePath(Game game, Entity entity) {
        this.entity = entity;
    }

    /** The unit moving. */
    public Entity getEntity() {
        return entity;
    }

    /** Adds a step of {@code type} to {@code position}, aimed at {@code target} or null. */
    public MovePath addStep(MoveStepType type, Coords position, Targetable target) {
        steps.add(new MoveStep(type, position, target));
        return this;
    }

    /** The steps in order. */
    public Vector<MoveStep> getStepVector() {
        return steps;
    }

    /** The hex the move ends in. */
    public Coords getFinalCoords() {
        return steps.isEmpty() ? entity.getPosition() : steps.lastElement().getPosition();
    }
}
