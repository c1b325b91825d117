/*
 * The server's adjustments to an op's victory conditions, read from the server config: an early
 * win for a side with a big lead, counted from the BV each side started with, and victory
 * thresholds that ease round by round, down to a floor, once a fight runs long. A blank, missing
 * or "-1" setting is off, as the briefings treat every server setting.
 */
package common.campaign;

import java.util.function.Function;

/**
 * How the server adjusts an op's victory conditions: a big lead wins sooner,
 * and the thresholds ease in a long fight.
 */
public final class VictoryRule {

    /**
     * The surviving BV against the enemy's, in percent (300 is "3 times"), that wins on a lead;
     * 0 is off.
     */
    public final int leadRatio;

    /** The percent of the enemy's BV that must be destroyed for a win on a lead. */
    public final int leadDestroyed;

    /** The last round at which an op's thresholds stand unchanged; 0 is off. */
    public final int slideAfter;

    /** Percentage points the BV ratio threshold eases each round past slideAfter. */
    private final int ratioStep;

    /** The BV ratio threshold, in percent, that the easing stops at. */
    private final int ratioFloor;

    /** Percentage points the destroyed-BV threshold eases each round past slideAfter. */
    private final int destroyedStep;

    /** The destroyed-BV threshold, in percent, that the easing stops at. */
    private final int destroyedFloor;

    private VictoryRule(Function<String, String> config) {
        leadRatio = setting(config, "VictoryLeadRatio");
        leadDestroyed = setting(config, "VictoryLeadDestroyed");
        slideAfter = setting(config, "VictorySlideAfter");
        ratioStep = setting(config, "VictoryRatioStep");
        ratioFloor = setting(config, "VictoryRatioFloor");
        destroyedStep = setting(config, "VictoryDestroyedStep");
        destroyedFloor = setting(config, "VictoryDestroyedFloor");
    }

    /**
     * The server's victory settings; a {@code null} config turns every rule off.
     */
    public static VictoryRule fromConfig(Function<String, String> config) {
        return new VictoryRule(config);
    }

    /** Whether a big lead wins sooner. */
    public boolean hasLead() {
        return leadRatio > 0;
    }

    /** Whether the thresholds ease in a long fight. */
    public boolean slides() {
        return slideAfter > 0 && (ratioStep > 0 || destroyedStep > 0);
    }

    /**
     * The lead, in percent, that a side needs: the lead ratio, scaled up by
     * how much more BV the side started with than the enemy.
     */
    public int leadNeeded(long ownStart, long enemyStart) {
        return ownStart > enemyStart ? (int) (leadRatio * ownStart / enemyStart) : leadRatio;
    }

    /**
     * The op's BV ratio threshold in a round: unchanged up to slideAfter,
     * then eased each round down to the floor.
     */
    public int ratioNeeded(int basePercent, int round) {
        return eased(basePercent, round, ratioStep, ratioFloor);
    }

    /**
     * The op's destroyed-BV threshold in a round: unchanged up to slideAfter,
     * then eased each round down to the floor.
     */
    public int destroyedNeeded(int basePercent, int round) {
        return eased(basePercent, round, destroyedStep, destroyedFloor);
    }

    private int eased(int base, int round, int step, int floor) {
        if (!slides() || round <= slideAfter) {
            return base;
        }
        // In long arithmetic, so Integer.MAX_VALUE as the round gives the floor. A threshold
        // already below the floor is never raised.
        long left = base - (long) step * (round - slideAfter);
        return (int) Math.max(Math.min(base, floor), left);
    }

    /** An int setting, by the same reading as the briefings: blank, missing, "-1" or text is 0. */
    private static int setting(Function<String, String> config, String key) {
        String v = config == null ? null : config.apply(key);
        try {
            return v == null || v.trim().equals("-1") ? 0 : (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
