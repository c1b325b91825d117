/*
 * The garrison path ranker with mutual support: the garrison rank plus a bonus for each friendly
 * unit the move ends near.
 */
package common.campaign;

import java.util.function.IntSupplier;

import megamek.client.bot.princess.Princess;
import megamek.common.game.Game;
import megamek.common.moves.MovePath;
import megamek.common.units.Entity;

/**
 * Ranks a garrison's ground moves by the fire they trade and the friends they end beside.
 */
public class GarrisonMutualSupportPathRanker extends GarrisonPathRanker {
    /** Bonus for each friendly unit within {@link #SUPPORT_RANGE} hexes of the end hex. */
    static final double SUPPORT_BONUS = 2;
    static final int SUPPORT_RANGE = 2;

    /** The ranker of {@code bot}'s moves, with the caution percent {@code caution} gives. */
    public GarrisonMutualSupportPathRanker(Princess bot, IntSupplier caution) {
        super(bot, caution);
    }

    /** The garrison rank plus the support bonus. */
    @Override
    public double rankPath(MovePath path, Game game) {
        double rank = super.rankPath(path, game);
        for (final Entity friend : game.getEntitiesVector()) {
            if (friend != path.getEntity() && friend.getPosition() != null
                  && !friend.getOwner().isEnemyOf(path.getEntity().getOwner())
                  && friend.getPosition().distance(path.getFinalCoords()) <= SUPPORT_RANGE) {
                rank += SUPPORT_BONUS;
            }
        }
        return rank;
    }
}
