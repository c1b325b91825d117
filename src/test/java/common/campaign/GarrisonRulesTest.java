/*
 * The rules of the garrison bots' parts: the ceasefire's rounds and filters, the drop's
 * collapse arithmetic and switch, and the chat patterns and outgoing filter.
 */
package common.campaign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import battle.GarrisonBattle;
import megamek.common.actions.EntityAction;
import megamek.common.actions.WeaponAttackAction;
import megamek.common.enums.MoveStepType;
import megamek.common.moves.MovePath;
import megamek.common.units.Targetable;

import org.junit.jupiter.api.Test;

class GarrisonRulesTest {

    /**
     * Walks one GarrisonCeaseFire through several rounds; the calls build on each other, so
     * reordering them changes what each later assertion checks.
     */
    @Test
    void ceasefireSparesForTheRoundOfAnAcceptedOrAnnouncedSurrender() {
        GarrisonCeaseFire cf = new GarrisonCeaseFire("bot");
        // An offer by itself, in round 4, is not expected to make holding true.
        cf.offered("Raider", 4);
        assertFalse(cf.holding(4));
        // Accepting in round 5 spares Raider for that round only: round 6 is expected unspared,
        // and holding(5) still reads false.
        cf.accepting(5);
        assertTrue(cf.spares("Raider", 5));
        assertFalse(cf.spares("Raider", 6));
        assertFalse(cf.holding(5));

        // A second offer from round 4 accepted in round 6 is likewise expected to leave holding(6)
        // false.
        cf.offered("Raider", 4);
        cf.accepting(6);
        assertFalse(cf.holding(6));

        // In round 7 an offer, a declaration by the bot's own side, an acceptance and an admission
        // by Pirate together spare both names for that round.
        cf.offered("Raider", 7);
        cf.declaredByOwnSide(7);
        cf.accepting(7);
        cf.admitted("Pirate", 7);
        assertTrue(cf.spares("Raider", 7) && cf.spares("Pirate", 7));
        // Once the enemy declares in the same round, holding(7) is expected false, and a further
        // acceptance does not turn it back on.
        cf.declaredByEnemy(7);
        assertFalse(cf.holding(7));
        cf.accepting(7);
        assertFalse(cf.holding(7));

        // An admission alone in round 8, with no acceptance in that round, is expected not to
        // spare Pirate.
        cf.admitted("Pirate", 8);
        assertFalse(cf.spares("Pirate", 8));
    }

    /**
     * The warden fires, the keeper moves, and the striker and sentry are the move targets.
     */
    @Test
    void ceasefireFiltersAttacksAndChargingMoves() {
        GarrisonBattle b = new GarrisonBattle();
        GarrisonCeaseFire cf = new GarrisonCeaseFire("bot");
        // Four actions: weapon attacks on the hunter, on a building and on the keeper, plus a
        // lambda action that only gives the warden's id and so is not a WeaponAttackAction.
        Vector<EntityAction> volley = new Vector<>(List.<EntityAction>of(
            new WeaponAttackAction(b.warden.getId(), Targetable.TYPE_ENTITY, b.hunter.getId(), 0),
            new WeaponAttackAction(b.warden.getId(), Targetable.TYPE_BUILDING, 6003, 1),
            new WeaponAttackAction(b.warden.getId(), Targetable.TYPE_ENTITY, b.keeper.getId(), 1),
            () -> b.warden.getId()));
        // With no ceasefire in force the same Vector comes back unchanged, whether or not a game
        // is passed.
        assertSame(volley, cf.attacks(b.game, b.warden.getId(), volley));
        assertSame(volley, cf.attacks(null, b.warden.getId(), volley));
        MovePath charge = new MovePath(b.game, b.keeper).addStep(MoveStepType.CHARGE, b.striker.getPosition(), b.striker);
        assertSame(charge, cf.move(b.game, charge));

        cf.offered("Raider", 1);
        cf.accepting(1);
        // Once a surrender is accepted for round 1, the attacks on the hunter and the building are
        // expected to be dropped, while the attack on the keeper and the non-weapon action are
        // kept in their order.
        Vector<EntityAction> kept = cf.attacks(b.game, b.warden.getId(), volley);
        assertEquals(List.of(volley.get(2), volley.get(3)), kept);
        // A charge at the striker loses all its steps, but a plain forward step and a ram at the
        // sentry, which the test treats as a friend, come back as the same object.
        assertTrue(cf.move(b.game, charge).getStepVector().isEmpty());
        MovePath step = new MovePath(b.game, b.keeper).addStep(MoveStepType.FORWARDS, b.striker.getPosition(), null);
        assertSame(step, cf.move(b.game, step));
        MovePath atFriend = new MovePath(b.game, b.keeper).addStep(MoveStepType.RAM, b.sentry.getPosition(), b.sentry);
        assertSame(atFriend, cf.move(b.game, atFriend));
    }

    @Test
    void dropNeededGainAndSwitch() {
        // needed can go below zero, as the 45 case expects -4, and a negative second argument
        // still gives a positive 16.
        assertEquals(10, GarrisonDrop.needed(40, 2, 2, 25));
        assertEquals(-4, GarrisonDrop.needed(40, 2, 2, 45));
        assertEquals(16, GarrisonDrop.needed(40, -3, 0, 25));

        // With an empty first list, the pairs {0.5, 3} and {1, 2} against 4 are expected to give
        // 0.6875.
        assertEquals(0.6875, GarrisonDrop.gain(List.of(), List.of(new double[] {0.5, 3}, new double[] {1, 2}), 4), 1e-9);
        // A zero last argument is expected to give no gain.
        assertEquals(0, GarrisonDrop.gain(List.of(), List.of(new double[] {1, 9}), 0));
        // With {1, 4} already in the first list, adding {1, 2} is expected to add nothing.
        assertEquals(0, GarrisonDrop.gain(List.<double[]>of(new double[] {1, 4}), List.of(new double[] {1, 2}), 4), 1e-9);
        assertEquals(0.125, GarrisonDrop.gain(List.of(), List.of(new double[] {2, 2}, new double[] {0.7, 0}), 4), 1e-9);

        // on matches "drop" in any case as a whole word: alone, after a colon, or between plus
        // signs.
        assertTrue(GarrisonDrop.on("drop") && GarrisonDrop.on(" x:DROP + y") && GarrisonDrop.on("raid+drop"));
        // Null, other words, a longer word starting with drop, and drop followed by a colon are
        // all expected off.
        assertFalse(GarrisonDrop.on(null) || GarrisonDrop.on("raid") || GarrisonDrop.on("dropship") || GarrisonDrop.on("drop:x"));
    }

    /**
     * Builds a Shot by setting its fields directly, since the tests need no other state.
     */
    private static GarrisonDrop.Shot shot(double chance, int damage, double loss) {
        GarrisonDrop.Shot s = new GarrisonDrop.Shot();
        s.chance = chance;
        s.damage = damage;
        s.loss = loss;
        return s;
    }

    @Test
    void dropBestSetWeighsGainAgainstLoss() {
        GarrisonDrop.Shot sure = shot(1, 4, 1);
        GarrisonDrop.Shot weak = shot(0.5, 3, 10);
        // The sure shot with loss 1 is picked alone; the weak shot with loss 10 is left out.
        assertEquals(List.of(sure), GarrisonDrop.bestSet(List.of(weak, sure), 40, List.of(), 4));
        // When the only shot doing four damage has a loss of 100, nothing is expected to pay off,
        // so the set is empty.
        assertEquals(List.of(), GarrisonDrop.bestSet(List.of(shot(1, 4, 100), weak), 40, List.of(), 4));
        // With {1, 4} already in the list, even the sure shot is expected to add nothing, giving
        // an empty set.
        assertEquals(List.of(), GarrisonDrop.bestSet(List.of(sure), 40, List.<double[]>of(new double[] {1, 4}), 4));
        List<GarrisonDrop.Shot> many = new ArrayList<>();
        // One shot past MAX_ENUMERATED; only the first carries a loss, of 5.
        for (int i = 0; i < GarrisonDrop.MAX_ENUMERATED + 1; i++) {
            many.add(shot(1, 1, i == 0 ? 5 : 0));
        }
        // Past that limit the result is expected to hold four loss-free shots and to leave out the
        // costly first one.
        List<GarrisonDrop.Shot> greedy = GarrisonDrop.bestSet(many, 40, List.of(), 4);
        assertEquals(4, greedy.size());
        assertFalse(greedy.contains(many.get(0)));
        // Five loss-free shots also give a set of four, the same size as the larger case.
        assertEquals(4, GarrisonDrop.bestSet(many.subList(1, 6), 40, List.of(), 4).size());
    }

    @Test
    void chatPatternsAndOutgoingFilter() {
        // The name may hold spaces, and both team and individual victory are read.
        assertEquals("Raider", GarrisonChat.victoryDeclaredBy("***Server: Raider declares team victory at the end of the turn."));
        assertEquals("Red Fox", GarrisonChat.victoryDeclaredBy("***Server: Red Fox declares individual victory at the end of the turn."));
        // A line where a player repeats the server text after their own name is expected to give
        // null.
        assertNull(GarrisonChat.victoryDeclaredBy("Raider: ***Server: Raider declares team victory at the end of the turn."));
        assertNull(GarrisonChat.victoryDeclaredBy(null));
        assertEquals("Raider", GarrisonChat.surrenderOfferedBy(GarrisonBotsTest.OFFER));
        // Text cut short before the full offer wording gives null, as does an admission without
        // its closing period below.
        assertNull(GarrisonChat.surrenderOfferedBy("***Server: Raider wants to admit defeat"));
        assertEquals("Raider", GarrisonChat.defeatAdmittedBy("***Server: Raider admits defeat."));
        assertNull(GarrisonChat.defeatAdmittedBy("***Server: Raider admits defeat"));

        String stock = "Hi, I'm a bot (Princess). Good luck!";
        // The stock greeting is replaced by the custom text, trimmed.
        assertEquals("Hail", GarrisonChat.said(stock, "  Hail "));
        // A blank, a slash command or null as the custom text keeps the stock greeting.
        assertEquals(stock, GarrisonChat.said(stock, " "));
        assertEquals(stock, GarrisonChat.said(stock, "/defeat"));
        assertEquals(stock, GarrisonChat.said(stock, null));
        // A slash command that isn't the greeting passes through untouched.
        assertEquals("/victory", GarrisonChat.said("/victory", "Hail"));
        // Other text, here the greeting short of its final "!", is expected to give null so
        // nothing is sent; a null message gives null too.
        assertNull(GarrisonChat.said("Hi, I'm a bot (Princess). Good luck", "Hail"));
        assertNull(GarrisonChat.said(null, "Hail"));
        // orNobody maps null to the shared NOBODY instance, checked by identity.
        assertSame(GarrisonChat.NOBODY, GarrisonChat.orNobody(null));
    }
}
