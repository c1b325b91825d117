/*
 * Stand-in for the game engine's ground path ranker, which can't be had here: the stock rank is
 * closeness to the nearest enemy.
 */
package megamek.client.bot.princess;

import megamek.common.game.Game;
import megamek.common.moves.MovePath;
import megamek.common.units.Entity;

/**
 * The stock ranker of ground moves.
 */
public class BasicPathRanker implements PathRanker {
    private final Princess owner;

    /** The ranker of {@code owner}'s moves. */
    public BasicPathRanker(Princess owner) {
        this.owner = owner;
    }

    /** Minus the hexes from the move's end to the nearest enemy. */
    @Override
    public double rankPath(MovePath path, Game game) {
        int nearest = Integer.MAX_VALUE;
        for (Entity enemy : owner.getEnemyEntities()) {
            if (enemy.getPosition() != null) {
                nearest = Math.min(nearest, path.getFinalCoords().distance(enemy.getPosition()));
            }
        }
        return nearest == Integer.MAX_VALUE ? 0 : -nearest;
    }
}
