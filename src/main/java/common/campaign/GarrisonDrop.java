/*
 * Finds building hexes that hold only enemies, some of them above ground level, and during a bot's
 * firing turn re-points declared weapon attacks from those enemies to the building when bringing
 * it down pays more than the damage given up. prepare() must run first in the firing turn: it
 * builds the roofs map that declared() reads for each shooter, and at a new round it empties
 * committed. For each roof, declared() prices this shooter's shots plus possible support from
 * other units and turns the best-valued subset. It records the turned shots so later shooters
 * build on them.
 */
package common.campaign;

import common.util.MWLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.ToDoubleFunction;

import megamek.client.bot.princess.FireControl;
import megamek.client.bot.princess.Princess;
import megamek.common.Hex;
import megamek.common.Player;
import megamek.common.actions.EntityAction;
import megamek.common.actions.WeaponAttackAction;
import megamek.common.board.Board;
import megamek.common.board.Coords;
import megamek.common.compute.Compute;
import megamek.common.enums.GamePhase;
import megamek.common.equipment.WeaponMounted;
import megamek.common.equipment.WeaponType;
import megamek.common.game.Game;
import megamek.common.units.BuildingTarget;
import megamek.common.units.Entity;
import megamek.common.units.IBuilding;
import megamek.common.units.Targetable;

/**
 * Re-points a bot's shots at enemies standing on a building at the building itself, to bring it
 * down under them: off unless the exchange variant carries {@code drop}.
 */
public final class GarrisonDrop {
    /** Exchange-variant token that switches this on. */
    public static final String SWITCH = "drop";

    /** Weight given to expected progress toward collapse, besides the chance of collapse itself. */
    static final double LINGER = doubleProperty("mekwars.garrison.dropLinger", 0.25);

    /** Markup on the expected damage a shot gives up by firing at the building instead. */
    static final double LOSS_FACTOR = doubleProperty("mekwars.garrison.dropLoss", 1.25);

    static final int SECONDARY = 1;

    /** Largest shot list whose subsets are all tried; past it a greedy pass is used. */
    static final int MAX_ENUMERATED = 12;

    /** A building with enemies on it that shots could bring down. */
    static final class Roof {
        /**
         * Hex of the building the enemies stand on; help() and shots() build their BuildingTarget
         * from it and board.
         */
        Coords at;
        Board board;
        /**
         * Id of this hex's BuildingTarget; it keys both roofs and committed, and becomes the
         * target id of every re-pointed attack.
         */
        int targetId;
        /** Building damage needed to collapse it under the heaviest floor's load. */
        int needed;
        /**
         * Every non-airborne unit in the hex from ground level up to the top floor, ground-level
         * ones included, each paired with its entry in cost.
         */
        List<Entity> enemies = new ArrayList<>();
        /** What the collapse costs each enemy, in the order of {@code enemies}. */
        List<Double> cost = new ArrayList<>();
    }

    /** One weapon's chance of hitting a building, its damage there, and what firing it there gives up. */
    static final class Shot {
        /**
         * The declared attack this shot would re-point; null for shots other units could add,
         * which raise the collapse odds but are never fired from here.
         */
        WeaponAttackAction action;
        /**
         * Chance of hitting the building, set to 1.0 at range 0 or 1.
         */
        double chance;
        int damage;
        /**
         * Value the shot would do elsewhere, already scaled by LOSS_FACTOR and the target value,
         * so value() subtracts it directly.
         */
        double loss;
    }

    private final Princess bot;

    /**
     * Starts at MIN_VALUE so the first prepare() always treats the round as new and empties
     * committed.
     */
    private int round = Integer.MIN_VALUE;
    /**
     * Roofs from the last prepare(), keyed by targetId; emptied at every prepare() so no set
     * outlives its turn.
     */
    private final Map<Integer, Roof> roofs = new HashMap<>();

    /** Shots committed to each building this round, as {chance, damage}; cleared at a new round. */
    private final Map<Integer, List<double[]>> committed = new HashMap<>();

    /** Shots re-pointed at a building. */
    private volatile long shotsTurned = 0;

    /** Volleys any of whose shots turned. */
    private volatile long volleysTurned = 0;

    /** Firing turns on which some roof was found. */
    private volatile long turnsWithRoofs = 0;

    /** Roofs weighed for a volley. */
    private volatile long volleysWeighed = 0;

    /** Fewest hits any roof needed. */
    private volatile int leastNeeded = Integer.MAX_VALUE;

    /** Best value seen for any roof. */
    private volatile double bestSeen = Double.NEGATIVE_INFINITY;

    public GarrisonDrop(final Princess bot) {
        this.bot = bot;
    }

    /**
     * Whether the variant carries {@link #SWITCH} as one of its '+'-separated tokens, with or
     * without a prefix before ':'.
     */
    public static boolean on(final String variant) {
        // A null variant, from neither the bot nor the system property, leaves this off.
        if (variant == null) {
            return false;
        }
        // Lowercasing makes the match case-insensitive; e.g. "x:DROP+y" splits into "x:drop" and
        // "y", and the first, past its ':', equals "drop".
        for (final String token : variant.toLowerCase(Locale.ROOT).split("\\+")) {
            final String kind = token.trim();
            final int sep = kind.indexOf(':');
            if ((sep >= 0 ? kind.substring(sep + 1) : kind).equals(SWITCH)) {
                return true;
            }
        }
        return false;
    }

    private boolean on() {
        final String own = bot instanceof GarrisonBot ? ((GarrisonBot) bot).exchangeVariant() : null;
        // The bot's own variant wins; the system property is read only when the bot is not a
        // GarrisonBot or has none set.
        return on(own != null ? own : System.getProperty("mekwars.garrison.exchangeVariant"));
    }

    public long shotsTurned() {
        return shotsTurned;
    }

    public long volleysTurned() {
        return volleysTurned;
    }

    /** turnsWithRoofs / volleysWeighed / leastNeeded / bestSeen. */
    public String seen() {
        // Example "3/7/12/45.2"; a dash stands for a value never set, i.e. no roof found yet or
        // none weighed.
        return turnsWithRoofs + "/" + volleysWeighed + "/"
              + (leastNeeded == Integer.MAX_VALUE ? "-" : String.valueOf(leastNeeded)) + "/"
              + (Double.isInfinite(bestSeen) ? "-" : String.format(Locale.ROOT, "%.1f", bestSeen));
    }

    /**
     * Finds this turn's roofs: buildings under enemies standing above ground level. Run when this
     * bot starts firing.
     */
    public void prepare() {
        // Cleared before the switch check, so when the switch is off or anything throws,
        // declared() sees no roofs and returns attacks unchanged.
        this.roofs.clear();
        try {
            if (!on()) {
                return;
            }
            final Game game = bot.getGame();
            // committed holds a single round's shots; a new round starts every building's collapse
            // odds afresh.
            if (game.getCurrentRound() != round) {
                round = game.getCurrentRound();
                committed.clear();
            }
            final Set<Coords> seen = new HashSet<>();
            for (final Entity e : bot.getEnemyEntities()) {
                final Coords at = e.getPosition();
                // Only enemies above ground start a search, and seen keeps a hex holding several
                // of them from being built twice.
                if (at == null || e.isAirborne() || e.getElevation() < 1 || !seen.add(at)) {
                    continue;
                }
                final Roof roof = roof(game, game.getBoard(e), at, bot.getLocalPlayer());
                if (roof != null) {
                    this.roofs.put(roof.targetId, roof);
                    // leastNeeded and turnsWithRoofs feed only the seen() summary.
                    leastNeeded = Math.min(leastNeeded, roof.needed);
                }
            }
            if (!this.roofs.isEmpty()) {
                turnsWithRoofs++;
            }
        } catch (final Exception ex) {
            // A failure part-way leaves no partial roof set behind.
            this.roofs.clear();
            MWLogger.errLog(ex);
        }
    }

    /**
     * A roof worth shooting at: a building hex with only enemies on it, some of them above ground
     * level, not already overloaded; null otherwise.
     */
    static Roof roof(final Game game, final Board board, final Coords at, final Player me) {
        final Hex h = board == null ? null : board.getHex(at);
        // 24: building terrain
        if (h == null || !h.containsTerrain(24)) {
            return null;
        }
        final int floors = h.terrainLevel(24);
        final IBuilding building = board.getBuildingAt(at);
        if (floors < 1 || building == null || !building.hasCFIn(at)) {
            return null;
        }
        // Weight standing at each level
        final double[] weight = new double[floors + 1];
        boolean reachable = false;
        // All units in the hex on this board; used both for the load and, further down, for the
        // collapse costs.
        final List<Entity> here = game.getEntitiesVector(at, board.getBoardId());
        for (final Entity e : here) {
            // Units flying or outside the building's height count neither as load nor as victims.
            if (e.isAirborne() || e.getElevation() < 0 || e.getElevation() > floors) {
                continue;
            }
            if (!e.getOwner().isEnemyOf(me)) {
                return null; // the collapse would take non-enemies with it
            }
            weight[e.getElevation()] += e.getWeight();
            // At least one enemy must be on an upper floor; units at level 0 alone add no load and
            // give null.
            reachable |= e.getElevation() >= 1;
        }
        if (!reachable) {
            return null;
        }
        // Ground-level weight (index 0) is skipped and only the heaviest single floor sets the
        // load; e.g. 35 tons on floor 1 and 50 on floor 2 give maxLoad 50.
        double maxLoad = 0;
        for (int f = 1; f <= floors; f++) {
            maxLoad = Math.max(maxLoad, weight[f]);
        }
        final int cf = building.getCurrentCF(at);
        // needed <= 0 means the load already passes the current CF.
        final int needed = needed(cf, building.getArmor(at), building.getDamageToScale(), maxLoad);
        if (needed <= 0) {
            return null; // already overloaded
        }
        final Roof roof = new Roof();
        roof.at = at;
        roof.board = board;
        roof.targetId = new BuildingTarget(at, board, false).getId();
        roof.needed = needed;
        // Collapse damage to everyone in the hex
        final int cfLeft = Math.max(0, cf - (int) Math.floor(cf - maxLoad) - 1);
        final double collapse = Math.ceil(cfLeft / 10.0);
        for (final Entity e : here) {
            if (e.isAirborne() || e.getElevation() < 0 || e.getElevation() > floors) {
                continue;
            }
            double c = collapse;
            if (e.getElevation() >= 1) {
                // Units above ground also fall; half their peak firepower is counted as lost.
                double peak = 0;
                try {
                    final GarrisonUnitProfile p = new GarrisonUnitProfile(e);
                    // Peak is the highest typical damage over ranges 1 to 30; any exception counts
                    // it as 0 rather than dropping the roof.
                    for (int d = 1; d <= 30; d++) {
                        peak = Math.max(peak, p.typical(d));
                    }
                } catch (final Exception ex) {
                    peak = 0;
                }
                // Example: a 50-ton unit on level 2 adds round(5.0) * 3 = 15 to the collapse 3,
                // plus half its peak.
                c += Math.round(e.getWeight() / 10.0) * (e.getElevation() + 1) + 0.5 * peak;
            }
            roof.enemies.add(e);
            roof.cost.add(c);
        }
        return roof;
    }

    /**
     * Building damage needed to collapse a building of CF {@code cf} under {@code liveLoad} tons:
     * the armor plus the CF past the load, over the damage scale. {@code <= 0} when the load
     * already exceeds the CF.
     */
    public static int needed(final int cf, final int armor, final double scale, final double liveLoad) {
        // Example: cf 40 under 25 tons gives cfNeeded 16; with armor 2 and scale 2 that is 2 +
        // ceil(8) = 10. Under 45 tons it gives -4, returned as is.
        final int cfNeeded = (int) Math.floor(cf - liveLoad) + 1;
        if (cfNeeded <= 0) {
            return cfNeeded;
        }
        // A scale of zero or below counts as 1 so the division stays defined; negative armor
        // counts as 0.
        final double s = scale > 0 ? scale : 1;
        return Math.max(0, armor) + (int) Math.ceil(cfNeeded / s);
    }

    /** Value of bringing the roof down: each enemy's collapse cost times its target value. */
    static double worth(final Roof r, final ToDoubleFunction<Entity> pointValue) {
        // Walks enemies and cost in step, so both lists must keep the same length and order.
        double w = 0;
        for (int i = 0; i < r.enemies.size(); i++) {
            w += r.cost.get(i) * pointValue.applyAsDouble(r.enemies.get(i));
        }
        return w;
    }

    /**
     * What adding {@code mine} to {@code before} gains: the rise in the chance of reaching
     * {@code needed}, plus {@link #LINGER} times the rise in expected progress toward it.
     * <ul>
     * <li>{@code before} — shots already committed this round, {probability, damage} each.
     * <li>{@code mine} — the shots under consideration, same shape.
     * <li>{@code needed} — damage until collapse, {@link #needed}.
     * </ul>
     */
    static double gain(final List<double[]> before, final List<double[]> mine, final int needed) {
        // No gain once overloaded; this also keeps distribution() from getting a negative array
        // size.
        if (needed <= 0) {
            return 0;
        }
        final double[] b = distribution(before, needed);
        final List<double[]> all = new ArrayList<>(before);
        all.addAll(mine);
        final double[] a = distribution(all, needed);
        // Example with nothing before, needed 4 and shots {0.5, 3} and {1, 2}: a ends [0, 0, 0.5,
        // 0, 0.5], the collapse rise is 0.5, progress is 2·0.5 + 4·0.5 = 3, so gain = 0.5 +
        // 0.25·3/4 = 0.6875.
        double progress = 0;
        for (int k = 0; k <= needed; k++) {
            progress += k * (a[k] - b[k]);
        }
        // Dividing progress by needed puts both terms on a 0 to 1 scale, since expected capped
        // damage never passes needed.
        return (a[needed] - b[needed]) + LINGER * progress / needed;
    }

    /** Distribution {@code p} of total damage over shots, each {probability, damage}, capped at {@code cap}. */
    static double[] distribution(final List<double[]> shots, final int cap) {
        // p[k] is the chance of exactly k damage, with every total of cap or more pooled in
        // p[cap].
        double[] p = new double[cap + 1];
        p[0] = 1;
        for (final double[] s : shots) {
            // Damage is rounded to whole points; shots with no damage or no chance leave the
            // distribution unchanged.
            final int d = (int) Math.round(s[1]);
            // chances above 1 are capped
            final double hit = Math.min(1, s[0]);
            if (d <= 0 || hit <= 0) {
                continue;
            }
            // Each shot builds a fresh array from the old one: a miss keeps k, a hit moves to k +
            // d, capped.
            final double[] q = new double[cap + 1];
            for (int k = 0; k <= cap; k++) {
                if (p[k] == 0) {
                    continue;
                }
                q[k] += p[k] * (1 - hit);
                q[Math.min(cap, k + d)] += p[k] * hit;
            }
            p = q;
        }
        return p;
    }

    private List<double[]> committedAt(final int targetId) {
        final List<double[]> c = committed.get(targetId);
        // An unknown building gets a fresh empty list that is not stored, so reading never adds
        // entries to committed.
        return c == null ? new ArrayList<>() : c;
    }

    /**
     * Shots the bot's other units, not yet done, could add to the roof, each costing the best
     * damage it could do to an enemy instead.
     */
    private List<Shot> help(final Game game, final Entity shooter, final Roof r,
          final ToDoubleFunction<Entity> pointValue) {
        final List<Shot> help = new ArrayList<>();
        final BuildingTarget building = new BuildingTarget(r.at, r.board, false);
        final List<Entity> enemies = new ArrayList<>();
        for (final Entity e : bot.getEnemyEntities()) {
            // Only placed, deployed enemies are priced as other targets.
            if (e.getPosition() != null && e.isDeployed()) {
                enemies.add(e);
            }
        }
        for (final Entity u : bot.getEntitiesOwned()) {
            // Skips the shooter itself, whose shots come from shots(), units already done this
            // phase, and units on another board than the roof.
            if (u.getId() == shooter.getId() || u.getPosition() == null || u.isDone() || !u.isDeployed()
                  || u.isShutDown() || u.isOffBoard() || u.getBoardId() != r.board.getBoardId()) {
                continue;
            }
            final int range = u.getPosition().distance(r.at);
            for (final WeaponMounted m : u.getWeaponList()) {
                final int num = u.getEquipmentNum(m);
                // To-hit numbers above 12 are left out as not worth planning on.
                final int tn = WeaponAttackAction.toHit(game, u.getId(), building, num, false).getValue();
                if (tn > 12) {
                    continue;
                }
                final Shot s = new Shot();
                s.chance = range <= 1 ? 1.0 : UnmovedEnemyCaution.hitChance(tn + 1);
                s.damage = buildingDamage(m.getType(), range);
                // The loss is the best value this weapon could get against any enemy, expected
                // damage times target value, marked up by LOSS_FACTOR below.
                double instead = 0;
                for (final Entity e : enemies) {
                    final double onIt = Compute.getExpectedDamage(game,
                          new WeaponAttackAction(u.getId(), 0, e.getId(), num), false);
                    instead = Math.max(instead, Math.max(0, onIt) * pointValue.applyAsDouble(e));
                }
                s.loss = LOSS_FACTOR * instead;
                if (s.chance > 0 && s.damage > 0) {
                    help.add(s);
                }
            }
        }
        return help;
    }

    /** Target value multiplier from the running fire control, or 1 for every enemy. */
    private ToDoubleFunction<Entity> pointValue() {
        // Without a GarrisonFireControl every enemy weighs 1, so worth and loss become raw damage
        // totals.
        final FireControl fc = GarrisonTactics.basicFireControl(bot);
        if (fc instanceof GarrisonFireControl g) {
            return e -> g.targetValueMultiplier(e);
        }
        return e -> 1;
    }

    /**
     * This shooter's attacks at units that could hit the building instead, with their chance,
     * damage there, and the damage the original shot gives up.
     */
    private static List<Shot> shots(final Game game, final Entity shooter, final Roof r,
          final List<WeaponAttackAction> atUnits, final ToDoubleFunction<Entity> pointValue) {
        final List<Shot> shots = new ArrayList<>();
        final BuildingTarget building = new BuildingTarget(r.at, r.board, false);
        // One range for all the shooter's weapons, from its position to the roof hex.
        final int range = shooter.getPosition().distance(r.at);
        for (final WeaponAttackAction w : atUnits) {
            // Attacks whose equipment is not a weapon mount are left out and never re-pointed.
            if (!(shooter.getEquipment(w.getWeaponId()) instanceof WeaponMounted)) {
                continue;
            }
            final WeaponType type = ((WeaponMounted) shooter.getEquipment(w.getWeaponId())).getType();
            final int tn = WeaponAttackAction.toHit(game, shooter.getId(), building, w.getWeaponId(), false).getValue();
            if (tn > 12) {
                continue; // too unlikely to plan on
            }
            final Shot s = new Shot();
            s.action = w;
            s.chance = UnmovedEnemyCaution.hitChance(tn + 1);
            if (range <= 1) {
                s.chance = 1.0; // counted as a sure hit when adjacent
            }
            s.damage = buildingDamage(type, range);
            final Entity target = game.getEntity(w.getTargetId());
            // Expected damage of the attack at its declared target, valued by that target; a
            // missing target weighs 1.
            final double onTarget = Compute.getExpectedDamage(game, new WeaponAttackAction(w), false);
            s.loss = LOSS_FACTOR * Math.max(0, onTarget)
                  * (target == null ? 1 : pointValue.applyAsDouble(target));
            if (s.chance > 0 && s.damage > 0) {
                shots.add(s);
            }
        }
        return shots;
    }

    /**
     * Damage a weapon does to a building at {@code range}: cluster weapons count their full rack
     * when adjacent and the cluster table at a roll of 7 otherwise.
     */
    static int buildingDamage(final WeaponType type, final int range) {
        // Example: a cluster rack of 10 counts 10 at range 0 or 1 and the table amount for a roll
        // of 7 beyond.
        if (type.getDamage() == -2) {
            return range <= 1 ? type.getRackSize()
                  : Compute.calculateClusterHitTableAmount(7, type.getRackSize());
        }
        // Range damage is used when positive, else base damage, never below 0; a weapon with
        // neither gives 0 and its caller drops it.
        final int d = type.getDamage(range);
        return d > 0 ? d : Math.max(0, type.getDamage());
    }

    /**
     * The best-valued subset of {@code shots}: every subset up through {@link #MAX_ENUMERATED}
     * shots, past that a greedy pass in order of expected damage per loss, keeping the best prefix.
     * Empty when no set beats firing as declared.
     */
    static List<Shot> bestSet(final List<Shot> shots, final double worth, final List<double[]> before,
          final int needed) {
        // bestValue starts at 0, so only a set with positive value replaces the empty result.
        List<Shot> best = new ArrayList<>();
        double bestValue = 0;
        if (shots.size() <= MAX_ENUMERATED) {
            // Each bit of mask picks one shot; n shots give 2^n - 1 non-empty subsets, 4095 at the
            // limit of 12, each priced with a full distribution.
            for (int mask = 1; mask < (1 << shots.size()); mask++) {
                final List<Shot> set = new ArrayList<>();
                for (int i = 0; i < shots.size(); i++) {
                    if ((mask & (1 << i)) != 0) {
                        set.add(shots.get(i));
                    }
                }
                final double v = value(set, worth, before, needed);
                if (v > bestValue) {
                    bestValue = v;
                    best = set;
                }
            }
            return best;
        }
        final List<Shot> sorted = new ArrayList<>(shots);
        // Greedy order is expected damage per loss, highest first; the +1 keeps zero-loss shots
        // from dividing by zero.
        sorted.sort((a, b) -> Double.compare(b.chance * b.damage / (b.loss + 1), a.chance * a.damage / (a.loss + 1)));
        final List<Shot> set = new ArrayList<>();
        // Every prefix is scored and the best one copied, since set keeps growing after it.
        for (final Shot s : sorted) {
            set.add(s);
            final double v = value(set, worth, before, needed);
            if (v > bestValue) {
                bestValue = v;
                best = new ArrayList<>(set);
            }
        }
        return best;
    }

    /** Value of a set: the roof's worth times the set's gain, minus the loss of its shots. */
    static double value(final List<Shot> set, final double worth, final List<double[]> before,
          final int needed) {
        // An empty set is worth 0, the same baseline bestSet starts from.
        if (set == null || set.isEmpty()) {
            return 0;
        }
        final List<double[]> mine = new ArrayList<>();
        double loss = 0;
        for (final Shot s : set) {
            mine.add(new double[] { s.chance, s.damage });
            loss += s.loss;
        }
        // Example: worth 40 and gain 0.6875 give 27.5, so the set pays only if its shots give up
        // less than 27.5.
        return worth * gain(before, mine, needed) - loss;
    }

    /**
     * Re-points this volley's shots at the roof where they pay best, if any, and records them as
     * committed to it.
     *
     * @return the same list, re-pointed
     */
    public Vector<EntityAction> declared(final int shooterId, final Vector<EntityAction> attacks) {
        // With no roofs, because prepare() found none or the switch is off, the volley passes
        // untouched.
        if (attacks == null || roofs.isEmpty()) {
            return attacks;
        }
        try {
            final Game game = bot.getGame();
            final Entity shooter = game.getEntity(shooterId);
            // Only during the firing phase
            if (shooter == null || shooter.getPosition() == null
                  || game.getPhase() != GamePhase.FIRING) {
                return attacks;
            }
            final List<WeaponAttackAction> atUnits = new ArrayList<>();
            // Only weapon attacks at units are candidates; every other action stays as declared.
            for (final EntityAction a : attacks) {
                if (!(a instanceof WeaponAttackAction)
                      || ((WeaponAttackAction) a).getTargetType() != Targetable.TYPE_ENTITY) {
                    continue;
                }
                atUnits.add((WeaponAttackAction) a);
            }
            if (atUnits.isEmpty()) {
                return attacks;
            }
            final ToDoubleFunction<Entity> pointValue = pointValue();
            Roof bestRoof = null;
            List<Shot> bestSet = null;
            double best = 0;
            // Each roof is judged alone: this shooter's shots plus support from other units, on
            // top of what earlier shooters committed to it.
            for (final Roof r : roofs.values()) {
                final List<Shot> mine = shots(game, shooter, r, atUnits, pointValue);
                if (mine.isEmpty()) {
                    continue;
                }
                final List<Shot> all = new ArrayList<>(mine);
                all.addAll(help(game, shooter, r, pointValue));
                final double worth = worth(r, pointValue);
                final List<double[]> before = committedAt(r.targetId);
                final List<Shot> set = bestSet(all, worth, before, r.needed);
                // v counts the support shots too, though only this shooter's shots are turned.
                final double v = value(set, worth, before, r.needed);
                // Only this shooter's shots carry an action; the others are counted as support
                final List<Shot> myPart = new ArrayList<>();
                for (final Shot sh : set) {
                    if (sh.action != null) {
                        myPart.add(sh);
                    }
                }
                volleysWeighed++;
                bestSeen = Math.max(bestSeen, v);
                // A roof wins only if its best set uses at least one of this shooter's attacks and
                // beats the best so far, which starts at 0.
                if (!myPart.isEmpty() && v > best) {
                    best = v;
                    bestRoof = r;
                    bestSet = myPart;
                }
            }
            if (bestRoof == null) {
                return attacks;
            }
            for (final Shot s : bestSet) {
                // The same action object is removed, retargeted and appended, so turned shots move
                // to the end of the vector.
                attacks.remove(s.action);
                s.action.setTargetType(Targetable.TYPE_BUILDING);
                s.action.setTargetId(bestRoof.targetId);
                attacks.add(s.action);
                // Recording the turned shot makes later shooters this round measure their gain on
                // top of it; support shots are never recorded.
                committed.computeIfAbsent(bestRoof.targetId, k -> new ArrayList<>()).add(new double[] { s.chance, s.damage });
                shotsTurned++;
            }
            volleysTurned++;
        } catch (final Exception ex) {
            // A failure is logged and the volley returned as it stands, with any shots turned
            // before it kept.
            MWLogger.errLog(ex);
        }
        return attacks;
    }

    /**
     * Reads LINGER and LOSS_FACTOR from system properties; a missing key gives the fallback,
     * spaces are trimmed, and an unparsable value also falls back.
     */
    private static double doubleProperty(final String key, final double fallback) {
        try {
            return Double.parseDouble(System.getProperty(key, String.valueOf(fallback)).trim());
        } catch (final NumberFormatException ex) {
            return fallback;
        }
    }
}
