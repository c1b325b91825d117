/*
 * The garrison's turn order: which unit moves next (the one farthest from its nearest enemy), no
 * fleeing (a path off the board becomes standing still), which unit fires first (the one nearest to
 * an enemy), and firing while withdrawing (forced withdrawal is lifted while the stock firing runs).
 */
package common.campaign;

import java.util.Comparator;

import megamek.client.bot.princess.BehaviorSettings;
import megamek.client.bot.princess.Princess;
import megamek.common.enums.MoveStepType;
import megamek.common.moves.MovePath;
import megamek.common.moves.MoveStep;
import megamek.common.units.Entity;

/**
 * The order a garrison's units act in.
 */
final class GarrisonTurnOrder {

    private GarrisonTurnOrder() {
    }

    /**
     * @return of {@code bot}'s units still to move, the one farthest from its nearest enemy;
     *         {@code offered} when none is
     */
    static Entity unitToMove(Princess bot, Entity offered) {
        Entity mover = offered;
        int farthest = -1;
        for (final Entity unit : bot.getEntitiesOwned()) {
            final int nearest = nearestEnemy(bot, unit);
            if (unit.isDeployed() && !unit.isDone() && nearest != Integer.MAX_VALUE && nearest > farthest) {
                farthest = nearest;
                mover = unit;
            }
        }
        return mover;
    }

    /** {@code path}, or standing still where it flees the board. */
    static MovePath keepFighting(Princess bot, Entity unit, MovePath path) {
        if (path != null) {
            for (final MoveStep step : path.getStepVector()) {
                if (step.getType() == MoveStepType.FLEE) {
                    return new MovePath(bot.getGame(), unit);
                }
            }
        }
        return path;
    }

    /** Makes {@code bot}'s ready units nearest to an enemy fire first. */
    static void orderShooters(Princess bot) {
        bot.setShooterOrder(Comparator.comparingInt(unit -> nearestEnemy(bot, unit)));
    }

    /** Runs {@code stockFiring} with forced withdrawal lifted, so withdrawing units fire too. */
    static void fireWhileWithdrawing(Princess bot, Runnable stockFiring) {
        final BehaviorSettings behavior = bot.getBehaviorSettings();
        final boolean withdrawal = behavior.isForcedWithdrawal();
        behavior.setForcedWithdrawal(false);
        try {
            stockFiring.run();
        } finally {
            behavior.setForcedWithdrawal(withdrawal);
        }
    }

    /** Hexes from {@code unit} to its nearest enemy; MAX_VALUE when none is on the board. */
    private static int nearestEnemy(Princess bot, Entity unit) {
        int nearest = Integer.MAX_VALUE;
        for (final Entity enemy : bot.getEnemyEntities()) {
            if (unit.getPosition() != null && enemy.getPosition() != null) {
                nearest = Math.min(nearest, unit.getPosition().distance(enemy.getPosition()));
            }
        }
        return nearest;
    }
}
