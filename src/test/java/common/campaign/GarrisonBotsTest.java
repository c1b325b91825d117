/*
 * What the garrison bots do, each played through the battle example's set-up: chat, the surrender
 * ritual, the ceasefire, the drop, the turn order, the better kick, and the garrison ranking and
 * fire control.
 */
package common.campaign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import battle.GarrisonBattle;
import megamek.client.bot.princess.Princess;
import megamek.common.board.Coords;
import megamek.common.compute.Compute;
import megamek.common.enums.GamePhase;
import megamek.common.moves.MovePath;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.Test;

class GarrisonBotsTest {
    /**
     * The server line announcing that Raider offers to admit defeat, which the surrender and
     * ceasefire tests feed to the bots.
     */
    static final String OFFER = "***Server: Raider wants to admit defeat - type /victory to accept the surrender";

    /**
     * JUnit creates a new instance for each test, so every test plays a fresh battle.
     */
    private final GarrisonBattle battle = new GarrisonBattle();
    private final List<Princess> bots = List.of(battle.princess, battle.caspar);

    private static boolean sent(Princess bot, String line) {
        return bot.sent().contains(line);
    }

    @Test
    void chatSaysOnlyCommandsAndTheGreeting() {
        // Each bot's first sent line is its greeting, and later indexes into sent() count from it.
        assertEquals(List.of("chat: The garrison stands ready."), battle.princess.sent());
        assertEquals(List.of("chat: Hi, I'm a bot (Caspar). Good luck!"), battle.caspar.sent());
        for (Princess bot : bots) {
            bot.sendChat("You will not pass");
            bot.sendChat("Firing at the raider", Level.INFO);
            bot.sendChat("/victory");
            // Plain chat and INFO-level chat are held back; only the "/victory" command gets
            // through, leaving two lines.
            assertEquals(2, bot.sent().size());
            assertEquals("chat: /victory", bot.sent().get(1));
        }
    }

    @Test
    void surrenderIsAcceptedOnceAndConcededOnlyToTheNamedEnemy() {
        battle.game.setRoundCount(2);
        battle.chat(OFFER);
        assertTrue(sent(battle.princess, "chat: /victory"));
        // Only one of the two bots accepts the offer.
        assertFalse(sent(battle.caspar, "chat: /victory"));
        battle.game.addPlayer("Pirate", false, 3);
        battle.chat("***Server: Pirate declares team victory at the end of the turn.");
        // A victory declared by Pirate, a player other than the one that offered, gets no
        // "/defeat" from either bot.
        bots.forEach(bot -> assertFalse(sent(bot, "chat: /defeat")));
        battle.chat("***Server: Raider declares team victory at the end of the turn.");
        bots.forEach(bot -> assertTrue(sent(bot, "chat: /defeat")));
    }

    @Test
    void ceasefireHoldsAttacksAndChargesForTheRound() {
        // Keeper is placed where it could reach Striker, so staying still during the ceasefire is
        // a choice and not for lack of a target.
        battle.keeper.setPosition(new Coords(7, 5));
        battle.game.setRoundCount(2);
        battle.chat(OFFER);
        battle.play(GamePhase.MOVEMENT);
        assertTrue(sent(battle.caspar, "Keeper KPR-3 stands still"));
        battle.play(GamePhase.FIRING);
        battle.play(GamePhase.PHYSICAL);
        // Two units of the first bot and one of the second, each firing and kicking at nothing.
        assertEquals(4, battle.princess.sent().stream().filter(s -> s.endsWith("makes no attack")).count());
        assertEquals(2, battle.caspar.sent().stream().filter(s -> s.endsWith("makes no attack")).count());
        // Once round 3 begins, the ceasefire accepted in round 2 no longer holds, and Keeper
        // charges.
        battle.game.setRoundCount(3);
        battle.play(GamePhase.MOVEMENT);
        assertTrue(sent(battle.caspar, "Keeper KPR-3 charges Striker STK-2"));
    }

    @Test
    void dropTurnsShotsAtTheBuildingUnderAnEnemy() {
        battle.play(GamePhase.FIRING);
        // Index 0 is the greeting, so these are the bots' firing lines. Each targets the building
        // at (6,3) under an enemy.
        assertTrue(battle.princess.sent().get(2).endsWith("fires large laser at the building at (6,3)"));
        assertTrue(battle.caspar.sent().get(1).endsWith("fires missile rack 10 at the building at (6,3)"));
        assertEquals(2, battle.princess.drop().shotsTurned() + battle.caspar.drop().shotsTurned());

        GarrisonBattle off = new GarrisonBattle();
        // Both the "raid" variant and a blank variant turn the drop off, so no shot goes to a
        // building.
        off.princess.setExchangeVariant("raid");
        off.caspar.setExchangeVariant(" ");
        off.play(GamePhase.FIRING);
        assertTrue(off.princess.sent().stream().noneMatch(s -> s.contains("building")));
        assertTrue(off.caspar.sent().stream().noneMatch(s -> s.contains("building")));
    }

    @Test
    void turnOrderMovesTheFarthestFirstKeepsFightingAndFiresNearestFirst() {
        // unitToMove picks the unmoved unit farthest from the enemy. Warden is chosen even when
        // Sentry is passed, and Caspar has only Keeper.
        assertSame(battle.warden, GarrisonTurnOrder.unitToMove(battle.princess, battle.sentry));
        assertSame(battle.keeper, GarrisonTurnOrder.unitToMove(battle.caspar, battle.keeper));
        battle.play(GamePhase.MOVEMENT);
        assertTrue(battle.princess.sent().get(1).startsWith("Warden WDN-1 moves to"));
        assertEquals("Sentry STY-2 stands still", battle.princess.sent().get(2));
        assertEquals(battle.sentry.getPosition(), new Coords(8, 5));
        battle.play(GamePhase.FIRING);
        // After the greeting and two movement lines, index 3 is Sentry's fire: both medium lasers
        // at the nearest enemy, in one line.
        assertEquals("Sentry STY-2 fires medium laser at Striker STK-2, fires medium laser at Striker STK-2",
            battle.princess.sent().get(3));
        // Forced withdrawal is on again once firing has finished.
        assertTrue(battle.princess.getBehaviorSettings().isForcedWithdrawal());
    }

    @Test
    void aKickBeatsTheStockPunch() {
        battle.keeper.setPosition(new Coords(7, 5));
        battle.play(GamePhase.PHYSICAL);
        // With Keeper at (7,5), both bots kick Striker instead of making the stock punch.
        assertTrue(sent(battle.princess, "Sentry STY-2 kicks Striker STK-2"));
        assertTrue(sent(battle.caspar, "Keeper KPR-3 kicks Striker STK-2"));
    }

    @Test
    void garrisonRankingAndFireControl() {
        for (Princess bot : bots) {
            assertInstanceOf(GarrisonFireControl.class, GarrisonTactics.basicFireControl(bot));
            // The ranker's caution is the bot's own object, so changing the bot's caution changes
            // the ranking.
            assertSame(((GarrisonBot) bot).unmovedEnemyCaution(), ((GarrisonPathRanker) ((GarrisonBot) bot).groundPathRanker()).caution());
        }
        assertInstanceOf(GarrisonMutualSupportPathRanker.class, battle.caspar.groundPathRanker());
        final GarrisonPathRanker ranker = (GarrisonPathRanker) battle.princess.groundPathRanker();
        final MovePath still = new MovePath(battle.game, battle.warden);
        // Warden at (3,3): 3 hexes from the Hunter, 5 from the Striker.
        final double dealt = Math.max(Compute.getExpectedDamage(battle.warden, 3), Compute.getExpectedDamage(battle.warden, 5));
        final double taken = Compute.getExpectedDamage(battle.hunter, 3) + Compute.getExpectedDamage(battle.striker, 5);
        // Both enemies are still unmoved, so the damage they threaten is weighed by the bot's
        // caution. Here that halves it.
        assertEquals(dealt - taken / 2, ranker.rankPath(still, battle.game), 1e-9);
        battle.princess.setUnmovedEnemyCaution(0);
        // At caution 0 an unmoved enemy's damage counts for nothing.
        assertEquals(dealt, ranker.rankPath(still, battle.game), 1e-9);
        battle.hunter.setDone(true);
        // A done enemy's damage counts in full whatever the caution, so only Hunter's is
        // subtracted.
        assertEquals(dealt - Compute.getExpectedDamage(battle.hunter, 3), ranker.rankPath(still, battle.game), 1e-9);
        battle.princess.setMoveScoring(null);
        // Without move scoring the ranker falls back to minus the hexes to the nearest enemy:
        // Hunter, 3 hexes away.
        assertEquals(-3, ranker.rankPath(still, battle.game), 1e-9);
    }
}
