/*
 * Stand-in for the game engine's path ranker, which can't be had here.
 */
package megamek.client.bot.princess;

import megamek.common.game.Game;
import megamek.common.moves.MovePath;

/**
 * Ranks the moves a bot may make; the highest is taken.
 */
public interface PathRanker {
    /** The kinds of ranker a bot registers. */
    enum PathRankerType {
        /** The ranker of ground moves. */
        Basic
    }

    /** How good {@code path} is. */
    double rankPath(MovePath path, Game game);
}
