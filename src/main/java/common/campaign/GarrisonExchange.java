/*
 * The garrison's exchange of physical attacks: a kick at an adjacent enemy replaces the stock
 * physical attack when its expected damage, valued by the fire control, less the risk of a miss
 * (the chance of missing times the damage of the fall that may follow), beats the stock option's
 * valued expected damage.
 */
package common.campaign;

import megamek.client.bot.PhysicalOption;
import megamek.client.bot.princess.FireControl;
import megamek.client.bot.princess.Princess;
import megamek.common.compute.Compute;
import megamek.common.game.Game;
import megamek.common.units.Entity;

/**
 * Finds a kick worth more than the stock physical attack.
 */
public final class GarrisonExchange {
    private final Princess bot;

    GarrisonExchange(Princess bot) {
        this.bot = bot;
    }

    /** A kick by {@code attacker} worth more than {@code stock}, or null. */
    public PhysicalOption betterKick(Entity attacker, Game game, PhysicalOption stock) {
        if (attacker == null || attacker.getPosition() == null || stock == null) {
            return null;
        }
        final FireControl fc = GarrisonTactics.basicFireControl(bot);
        final double hit = UnmovedEnemyCaution.hitChance(Compute.getPhysicalToHit(attacker).getValue());
        final double expected = hit * Compute.getPhysicalDamage(attacker, PhysicalOption.KICK);
        final double risk = (1 - hit) * Math.ceil(attacker.getWeight() / 10);
        double best = stock.getExpectedDmg() * fc.targetValueMultiplier(stock.getTarget());
        Entity target = null;
        for (final Entity e : game.getEntitiesVector()) {
            if (e.getPosition() == null || !e.getOwner().isEnemyOf(attacker.getOwner())
                  || attacker.getPosition().distance(e.getPosition()) > 1) {
                continue;
            }
            final double value = expected * fc.targetValueMultiplier(e) - risk;
            if (value > best) {
                best = value;
                target = e;
            }
        }
        return target == null ? null : new PhysicalOption(attacker, target, expected, PhysicalOption.KICK);
    }
}
