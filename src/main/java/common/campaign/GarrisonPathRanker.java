/*
 * The garrison's ground path ranker: a move is worth the damage its unit can deal from the end hex
 * (at its best target) less the damage the enemies can deal to it there, enemies still to move
 * counted with the unmoved-enemy caution. With the PRINCESS move scoring it ranks as the stock one.
 * It also hands out the tactics layer and the exchange the bot's turn uses.
 */
package common.campaign;

import java.util.function.IntSupplier;

import megamek.client.bot.princess.BasicPathRanker;
import megamek.client.bot.princess.Princess;
import megamek.common.board.Coords;
import megamek.common.compute.Compute;
import megamek.common.game.Game;
import megamek.common.moves.MovePath;
import megamek.common.units.Entity;

/**
 * Ranks a garrison's ground moves by the fire they trade.
 */
public class GarrisonPathRanker extends BasicPathRanker {
    private final Princess bot;
    private final UnmovedEnemyCaution caution;
    private final GarrisonTactics tactics = new GarrisonTactics();
    private final GarrisonExchange exchange;

    /** The ranker of {@code bot}'s moves, with the caution percent {@code caution} gives. */
    public GarrisonPathRanker(Princess bot, IntSupplier caution) {
        super(bot);
        this.bot = bot;
        this.caution = new UnmovedEnemyCaution(caution);
        this.exchange = new GarrisonExchange(bot);
    }

    /** Damage dealt from the end hex less damage taken there; the stock rank under PRINCESS scoring. */
    @Override
    public double rankPath(MovePath path, Game game) {
        if (bot instanceof GarrisonBot g && g.getMoveScoring() == GarrisonMoveScoring.PRINCESS) {
            return super.rankPath(path, game);
        }
        final Coords end = path.getFinalCoords();
        double dealt = 0;
        double taken = 0;
        for (final Entity enemy : bot.getEnemyEntities()) {
            if (enemy.getPosition() == null) {
                continue;
            }
            final int range = end.distance(enemy.getPosition());
            dealt = Math.max(dealt, Compute.getExpectedDamage(path.getEntity(), range));
            taken += caution.weigh(enemy, Compute.getExpectedDamage(enemy, range));
        }
        return dealt - taken;
    }

    /** The unmoved-enemy caution. */
    public UnmovedEnemyCaution caution() {
        return caution;
    }

    /** The tactics layer. */
    public GarrisonTactics tactics() {
        return tactics;
    }

    /** The exchange of physical attacks. */
    public GarrisonExchange exchange() {
        return exchange;
    }
}
