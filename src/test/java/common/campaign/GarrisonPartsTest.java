/*
 * The rules of the garrison classes the bots are built from: caution and odds, the unit profile and
 * fire control, the rankers, the exchange, the honour and the turn order.
 */
package common.campaign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import battle.GarrisonBattle;
import megamek.client.bot.PhysicalOption;
import megamek.common.board.Coords;
import megamek.common.enums.MoveStepType;
import megamek.common.equipment.WeaponType;
import megamek.common.moves.MovePath;
import megamek.common.units.Entity;

import org.junit.jupiter.api.Test;

class GarrisonPartsTest {
    private final GarrisonBattle b = new GarrisonBattle();

    @Test
    void cautionPercentOddsAndUnmovedEnemies() {
        // cautionPercent clamps to 0..100, and the setter clamps the same way, so 120 is stored as
        // 100.
        assertEquals(0, GarrisonBot.cautionPercent(-5));
        assertEquals(100, GarrisonBot.cautionPercent(150));
        assertEquals(40, GarrisonBot.cautionPercent(40));
        b.caspar.setUnmovedEnemyFrontFire(120);
        assertEquals(100, b.caspar.getUnmovedEnemyFrontFire());

        // hitChance(n) is the chance of rolling n or more on two six-sided dice. Targets of 2 or
        // lower are certain, 7 gives 21/36, 12 gives 1/36 and 13 is impossible.
        assertEquals(1, UnmovedEnemyCaution.hitChance(2));
        assertEquals(1, UnmovedEnemyCaution.hitChance(-1));
        assertEquals(21 / 36.0, UnmovedEnemyCaution.hitChance(7), 1e-9);
        assertEquals(1 / 36.0, UnmovedEnemyCaution.hitChance(12), 1e-9);
        assertEquals(0, UnmovedEnemyCaution.hitChance(13));

        AtomicInteger percent = new AtomicInteger(50);
        // The percent is read through the supplier on every call, so changing the AtomicInteger
        // retunes the same caution object.
        UnmovedEnemyCaution caution = new UnmovedEnemyCaution(percent::get);
        // An unmoved enemy's damage of 10 at 50 percent weighs 5, and at 0 percent weighs 0. Once
        // the enemy is done, it weighs the full 10 whatever the percent.
        assertEquals(5, caution.weigh(b.hunter, 10), 1e-9);
        percent.set(0);
        assertEquals(0, caution.weigh(b.hunter, 10), 1e-9);
        b.hunter.setDone(true);
        assertEquals(10, caution.weigh(b.hunter, 10), 1e-9);
    }

    @Test
    void profileAndFireControlGrowWithFirepower() {
        // Keeper: a missile rack of 10 (6 at the roll of 7, out to 21) and a medium laser (5, out to 9).
        GarrisonUnitProfile keeper = new GarrisonUnitProfile(b.keeper);
        // typical(range) sums the weapons that reach the range. At 9 hexes that is 6 + 5 = 11, at
        // 10 only the rack's 6, and past 21 nothing.
        assertEquals(11, keeper.typical(9));
        assertEquals(6, keeper.typical(10));
        assertEquals(0, keeper.typical(22));

        GarrisonFireControl fc = new GarrisonFireControl();
        Entity bare = new Entity("Bare", "B-0");
        assertEquals(1, fc.targetValueMultiplier(bare));
        // The multiplier is 1 + 11 / THREAT_SCALE, 11 being the Keeper's typical damage at 9
        // hexes. A unit without weapons gets exactly 1.
        assertEquals(1 + 11 / GarrisonFireControl.THREAT_SCALE, fc.targetValueMultiplier(b.keeper), 1e-9);
        bare.addWeapon(new WeaponType("gun", 20, 0, 1, 2, 3));
        // A bare unit given a 20-damage weapon outranks the Keeper, so the multiplier grows with
        // firepower.
        assertTrue(fc.targetValueMultiplier(bare) > fc.targetValueMultiplier(b.keeper));
    }

    @Test
    void mutualSupportAddsABonusPerNearbyFriend() {
        GarrisonMutualSupportPathRanker support = (GarrisonMutualSupportPathRanker) b.caspar.groundPathRanker();
        GarrisonPathRanker plain = new GarrisonPathRanker(b.caspar, b.caspar::getUnmovedEnemyCaution);
        // The step to (7,6) ends beside a friendly unit of the other bot; the step to (5,7) ends
        // with no friend nearby.
        MovePath nearSentry = new MovePath(b.game, b.keeper).addStep(MoveStepType.FORWARDS, new Coords(7, 6), null);
        MovePath alone = new MovePath(b.game, b.keeper).addStep(MoveStepType.FORWARDS, new Coords(5, 7), null);
        // The example's second bot scores moves the stock way: minus the hexes to the nearest enemy.
        assertEquals(-1, plain.rankPath(nearSentry, b.game), 1e-9);
        for (GarrisonMoveScoring scoring : GarrisonMoveScoring.values()) {
            b.caspar.setMoveScoring(scoring);
            // For every move scoring, the bonus is added exactly once when a friend is near and
            // not at all otherwise.
            assertEquals(plain.rankPath(nearSentry, b.game) + GarrisonMutualSupportPathRanker.SUPPORT_BONUS,
                support.rankPath(nearSentry, b.game), 1e-9);
            assertEquals(plain.rankPath(alone, b.game), support.rankPath(alone, b.game), 1e-9);
        }
    }

    @Test
    void exchangeKicksOnlyWhenItPaysAfterTheRiskOfAMiss() {
        GarrisonExchange exchange = ((GarrisonPathRanker) b.princess.groundPathRanker()).exchange();
        PhysicalOption punch = new PhysicalOption(b.sentry, b.striker, 3, PhysicalOption.PUNCH);
        PhysicalOption kick = exchange.betterKick(b.sentry, b.game, punch);
        assertSame(b.striker, kick.getTarget());
        assertEquals(PhysicalOption.KICK, kick.getType());
        // The kick does 7 damage and hits on 4 or more, 33 of 36 rolls, about 6.42. That beats the
        // punch's 3, so a kick at the same target comes back.
        assertEquals(7 * 33 / 36.0, kick.getExpectedDmg(), 1e-9);
        // A punch expected to do 50 is not beaten, so there is no kick. Warden, which is not next
        // to Striker, and a null unit also get none.
        assertNull(exchange.betterKick(b.sentry, b.game, new PhysicalOption(b.sentry, b.striker, 50, PhysicalOption.PUNCH)));
        assertNull(exchange.betterKick(b.warden, b.game, punch));
        assertNull(exchange.betterKick(null, b.game, punch));
        // With skills 3 and 12, the kick's expected damage cannot beat even a 0.1 punch.
        b.sentry.setSkills(3, 12);
        assertNull(exchange.betterKick(b.sentry, b.game, new PhysicalOption(b.sentry, b.striker, 0.1, PhysicalOption.PUNCH)));
    }

    @Test
    void honourAndTurnOrderRules() {
        // Neither bot's honour rules call Striker broken.
        assertFalse(b.princess.getHonorUtil().isEnemyBroken(b.striker, true));
        assertFalse(b.caspar.getHonorUtil().isEnemyBroken(b.striker, true));

        b.sentry.setPosition(new Coords(0, 7));
        // Moved to (0,7), Sentry is now the farther unit and moves before the passed Warden.
        assertSame(b.sentry, GarrisonTurnOrder.unitToMove(b.princess, b.warden));
        b.sentry.setPosition(new Coords(8, 5));
        b.warden.setDone(true);
        // A done unit is skipped, and the passed unit comes back once all are done.
        assertSame(b.sentry, GarrisonTurnOrder.unitToMove(b.princess, b.warden));
        b.sentry.setDone(true);
        assertSame(b.warden, GarrisonTurnOrder.unitToMove(b.princess, b.warden));

        MovePath step = new MovePath(b.game, b.warden).addStep(MoveStepType.FORWARDS, new Coords(3, 2), null);
        // An ordinary path comes back unchanged, and null stays null.
        assertSame(step, GarrisonTurnOrder.keepFighting(b.princess, b.warden, step));
        assertNull(GarrisonTurnOrder.keepFighting(b.princess, b.warden, null));
        MovePath flee = new MovePath(b.game, b.sentry).addStep(MoveStepType.FLEE, new Coords(8, 7), null);
        // A path that flees is replaced by one with no steps, so the unit stays to fight.
        assertTrue(GarrisonTurnOrder.keepFighting(b.princess, b.sentry, flee).getStepVector().isEmpty());

        // Forced withdrawal is off while the action runs. The action's exception still propagates,
        // and withdrawal is switched back on afterwards.
        assertThrows(IllegalStateException.class, () -> GarrisonTurnOrder.fireWhileWithdrawing(b.princess, () -> {
            assertFalse(b.princess.getBehaviorSettings().isForcedWithdrawal());
            throw new IllegalStateException();
        }));
        assertTrue(b.princess.getBehaviorSettings().isForcedWithdrawal());
    }
}
