/*
 * Tracks, for one bot, which enemy players it holds fire at, scoped to a single game round.
 * GarrisonChat feeds it surrender offers, acceptances, admissions and victory declarations, each
 * with the current round. Offers wait in their own set until a declaration in the same or the next
 * round moves them into the spared set. Every query checks the round first, and a round change
 * drops all spares. The bot passes its declared attacks and moves through attacks() and move(),
 * which hold anything aimed at a spared player or at a target that is not a unit.
 */
package common.campaign;

import common.util.MWLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import megamek.common.Player;
import megamek.common.actions.AttackAction;
import megamek.common.actions.EntityAction;
import megamek.common.enums.MoveStepType;
import megamek.common.game.Game;
import megamek.common.moves.MovePath;
import megamek.common.moves.MoveStep;
import megamek.common.units.Entity;
import megamek.common.units.Targetable;

/**
 * <p>What a force will not do while a surrender stands.
 *
 * <p>Once a surrender is accepted or admitted, the force holds its fire at the players who
 * surrendered for the rest of that round. A ceasefire lapses when the round passes or an enemy
 * declares victory.
 */
public final class GarrisonCeaseFire {

    /**
     * Marks that no round is recorded; current() treats it as "no ceasefire".
     */
    private static final int NONE = Integer.MIN_VALUE;

    private final String bot;
    /** Enemies who offered to surrender in {@link #offersRound}. */
    private final Set<String> offers = new LinkedHashSet<>();
    private int offersRound = NONE;
    /** Players we hold our fire at in {@link #round}. */
    private final Set<String> spared = new LinkedHashSet<>();
    /**
     * The round the spared set belongs to; NONE means no ceasefire stands.
     */
    private int round = NONE;
    /** Whether our own side declared victory in {@link #round}. */
    private boolean announced;

    public GarrisonCeaseFire(String bot) {
        this.bot = bot;
    }

    /** 
     * A player offered to surrender. Nothing is held here - the offer has not been accepted yet.
     */
    public synchronized void offered(String player, int round) {
        // Offers from an earlier round are discarded, so the set only ever holds one round's
        // offers.
        if (round != offersRound) {
            offers.clear();
        }
        offers.add(player);
        offersRound = round;
    }

    /** We accepted a surrender with /victory. */
    public synchronized void accepting(int round) {
        // Acceptance leaves the offers in place, so a later own-side declaration in the same or
        // the next round spares them again; spare() skips names already spared.
        declared(round, false);
    }

    /** A player on our own side declared victory. */
    public synchronized void declaredByOwnSide(int round) {
        declared(round, true);
    }

    private void declared(int round, boolean announcement) {
        // current() also resets a stale round and empties spared as a side effect; the new round
        // starts unannounced.
        if (!current(round)) {
            this.round = round;
            this.announced = false;
        }
        this.announced |= announcement;
        // Spare whoever offered this round or the one before.
        if (offersRound != NONE && offersRound >= round - 1) {
            spare(offers);
        }
        if (announcement) {
            // The declaration answers the offers.
            offers.clear();
        }
    }

    /** 
     * An enemy declared victory: any surrender we were holding to is off.
     */
    public synchronized void declaredByEnemy(int round) {
        // current() may already have ended a stale ceasefire. The lapse is logged only while
        // spares still stand, and round is reset in every case, so nothing is held until the next
        // declaration.
        offers.clear();
        if (current(round) && !spared.isEmpty()) {
            lapse("an enemy declared victory in round " + round);
        }
        this.round = NONE;
    }

    /** An enemy admitted defeat; he is spared if a ceasefire stands this round. */
    public synchronized void admitted(String player, int round) {
        // Outside a standing ceasefire round, the admission is ignored.
        if (current(round)) {
            spare(List.of(player));
        }
    }

    private void spare(Collection<String> players) {
        List<String> fresh = new ArrayList<>();
        for (String player : players) {
            // add() returns false for a name already spared, so the log names only the new ones.
            if (spared.add(player)) {
                fresh.add(player);
            }
        }
        if (!fresh.isEmpty()) {
            MWLogger.infoLog("Surrender (round " + round + "): " + bot
                + " holds its fire at " + String.join(", ", fresh));
        }
    }
    
    /**
     * @return whether we hold our fire at this player this round.
     */
    public synchronized boolean spares(String player, int round) {
        // Via current(), a call in a later round ends the ceasefire and returns false.
        return current(round) && spared.contains(player);
    }

    /** Whether fire is held at anyone this round. */
    public synchronized boolean holding(int round) {
        return current(round) && !spared.isEmpty();
    }

    private boolean current(int now) {
        if (round == NONE) {
            return false;
        }
        // The round has moved on, so the ceasefire ends. The lapse is logged only if our side
        // announced victory; a plain acceptance runs out silently. Example: spares set in round 4
        // and queried in round 5 give false and an empty set.
        if (now != round) {
            if (announced && !spared.isEmpty()) {
                lapse("the battle went on past round " + round);
            }
            round = NONE;
            spared.clear();
            return false;
        }
        return true;
    }

    private void lapse(String why) {
        MWLogger.infoLog("Surrender (round " + round + "): " + bot
            + " fights on: the surrender of " + String.join(", ", spared) + " is off (" + why + ")");
        spared.clear();
    }

    /**
     * @param attackData the attacks this force declared
     * @return them, minus any attack on a spared player or on a target that is not a unit.
     */
    public Vector<EntityAction> attacks(Game game, int entityId, Vector<EntityAction> attackData) {
        if (attackData == null || attackData.isEmpty() || game == null) {
            // With nothing to filter or no game, the same vector is returned.
            return attackData;
        }
        int now = game.getRoundCount();
        if (!holding(now)) {
            // With no ceasefire standing, the original vector is returned unchanged; otherwise a
            // new vector is built.
            return attackData;
        }
        Vector<EntityAction> kept = new Vector<>();
        Map<String, Integer> held = new LinkedHashMap<>();
        for (EntityAction action : attackData) {
            // Only AttackAction instances are checked; other entity actions are always kept.
            if (action instanceof AttackAction && !mayAttack(game, (AttackAction) action, now)) {
                // Held attacks are counted by kind for the log. Example: two weapon attacks and
                // one kick are logged as "2 shots, 1 kick".
                held.merge(kind(action), 1, Integer::sum);
                continue;
            }
            kept.add(action);
        }
        if (!held.isEmpty()) {
            List<String> counts = new ArrayList<>();
            held.forEach((kind, number) -> counts.add(number + " " + kind + (number > 1 ? "s" : "")));
            MWLogger.infoLog("Surrender (round " + now + "): " + bot
                + " holds its fire: " + unitName(game, entityId) + " holds back "
                + String.join(", ", counts));
        }
        return kept;
    }

    private static String kind(EntityAction action) {
        // Example: a class named KickAttackAction becomes "kick", WeaponAttackAction becomes
        // "shot", and a bare AttackAction leaves "" and becomes "attack".
        String name = action.getClass().getSimpleName().replace("AttackAction", "");
        return name.equals("Weapon") ? "shot" : name.isEmpty() ? "attack" : name.toLowerCase(Locale.ROOT);
    }

    private boolean mayAttack(Game game, AttackAction action, int now) {
        // Only an attack on a unit can be checked against its owner; any other target is held.
        if (action.getTargetType() != Targetable.TYPE_ENTITY) {
            return false;
        }
        // If the target id is not in the game, the attack is held by the null check below.
        return mayAttack(game.getEntity(action.getTargetId()), now);
    }

    private boolean mayAttack(Entity target, int now) {
        Player player = target == null ? null : target.getOwner();
        // A unit that is missing or has no owner is held as well.
        return player != null && !spares(player.getName(), now);
    }

    /**
     * @param path the move this force declared
     * @return it, unless it charges, rams, DFAs or bombs where it may not attack - in which case
     *         the unit stands still.
     */
    public MovePath move(Game game, MovePath path) {
        if (path == null || game == null || path.getEntity() == null) {
            return path;
        }
        int now = game.getRoundCount();
        if (!holding(now)) {
            return path;
        }
        boolean attacks = false;
        for (MoveStep step : path.getStepVector()) {
            // A VTOL bombing step is always an attack.
            attacks |= step.isVTOLBombingStep();
            MoveStepType type = step.getType();
            // Only charge, DFA and ram steps are checked here. Such a step counts as an attack
            // when its target is missing, is not a unit, or belongs to a spared player; all steps
            // are scanned.
            if (type != MoveStepType.CHARGE && type != MoveStepType.DFA && type != MoveStepType.RAM) {
                continue;
            }
            Targetable target = step.getTarget(game);
            attacks |= !(target instanceof Entity) || !mayAttack((Entity) target, now);
        }
        if (!attacks) {
            return path;
        }
        MWLogger.infoLog("Surrender (round " + now + "): " + bot
            + " holds its fire: " + unitName(game, path.getEntity().getId())
            + " stands still instead of attacking as it moves");
        // The whole path is replaced by a fresh path for the same entity, so the unit keeps its
        // place instead of moving only part of the way.
        return new MovePath(game, path.getEntity());
    }

    /** The unit's short name, or its id if it is not in the game. */
    private static String unitName(Game game, int entityId) {
        Entity unit = game.getEntity(entityId);
        return unit == null ? "unit " + entityId : unit.getShortName();
    }
}
