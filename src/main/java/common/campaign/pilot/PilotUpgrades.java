/*
 * What a pilot can buy with XP: a level of gunnery or piloting, or an ability the server sells.
 * Each skill level better than the faction's base costs more than the last; gunnery, piloting and
 * their total stop at ceilings set by the server. An option that can't be bought carries the
 * reason. Prices and ceilings are server settings with plain defaults.
 */
package common.campaign.pilot;

import common.Unit;
import common.campaign.pilot.skills.PilotSkill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * The pilot upgrade rules.
 */
public final class PilotUpgrades {
    /** What each upgrade does, by key. */
    private static final Map<String, String> DESCRIPTIONS = Map.of(
            "gunnery", "Gunnery: lower is better; the pilot's shots hit more often.",
            "piloting", "Piloting: lower is better; the pilot falls less and handles terrain "
                    + "better.",
            "DM", "Makes the unit harder to hit with kicks, punches and charges.",
            "MS", "Adds damage to the unit's physical attacks and lets it make them more easily.",
            "WS", "Better aim with one weapon of the unit the pilot is in.",
            "TG", "Gives the pilot's side a better chance to win the initiative.",
            "INF", "The pilot's fame in one unit: enemies know it, and its battles pay more.");
    /** Abilities only some unit types can use, with those types. */
    private static final Map<String, Set<Integer>> TYPES = Map.of(
            "DM", Set.of(0), "MS", Set.of(0, 3));

    private PilotUpgrades() {
    }

    /** Something the pilot could buy. */
    public static final class Option {
        /** The key the promote command sends. */
        public final String key;
        /** What the list shows. */
        public final String label;
        /** The XP it costs. */
        public final int cost;
        /** Why it can't be bought, or null. */
        public final String refusal;

        Option(String key, String label, int cost, String refusal) {
            this.key = key;
            this.label = label;
            this.cost = cost;
            this.refusal = refusal;
        }
    }

    /**
     * Gunnery, piloting and every ability the server sells (a PilotSkillCost<key> above 0), for a
     * pilot of a faction with these base skills, in the unit with this Infamy key (null for none)
     * and of this unit type.
     */
    public static List<Option> options(Pilot p, int baseGunnery, int basePiloting, String infamyKey,
                                       int unitType, Function<String, String> config) {
        List<Option> options = new ArrayList<>();
        int g = p.getGunnery();
        int pil = p.getPiloting();
        int total = bestTotal(baseGunnery, basePiloting, config);
        int gCost = setting(config, "GunneryUpgradeCost", 500)
                * (1 + Math.max(0, baseGunnery - g));
        options.add(option(p, "gunnery", "Gunnery " + g + " to " + (g - 1), gCost,
                g - 1 < bestGunnery(baseGunnery, config) ? "gunnery is at its best" :
                        g - 1 + pil < total ? "gunnery and piloting are at their best total, "
                                + total : null));
        int pCost = setting(config, "PilotingUpgradeCost", 400)
                * (1 + Math.max(0, basePiloting - pil));
        options.add(option(p, "piloting", "Piloting " + pil + " to " + (pil - 1), pCost,
                pil - 1 < bestPiloting(basePiloting, config) ? "piloting is at its best" :
                        g + pil - 1 < total ? "gunnery and piloting are at their best total, "
                                + total : null));
        for (PilotSkill s : PilotSkill.ABILITIES) {
            int cost = setting(config, "PilotSkillCost" + s.getKey(), 0);
            if (cost <= 0) {
                continue;
            }
            Set<Integer> types = TYPES.get(s.getKey());
            if (s.getId() == PilotSkill.INFAMY) {
                // Infamy is bought a level at a time in one unit, each level dearer.
                int level = infamyKey == null ? 0 : p.getInfamy(infamyKey);
                options.add(option(p, s.getKey(), "Infamy level " + (level + 1), cost * (level + 1),
                        infamyKey == null ? "Infamy needs a unit" : null));
            } else {
                options.add(option(p, s.getKey(), s.getName(), cost,
                        p.getSkills().has(s.getId()) ? "already has it"
                                : types != null && !types.contains(unitType)
                                ? "a " + Unit.getTypeClassDesc(unitType) + " can't use it" : null));
            }
        }
        return options;
    }

    /** The option, refused for too little XP when nothing else refuses it. */
    private static Option option(Pilot p, String key, String label, int cost, String refusal) {
        return new Option(key, label, cost, refusal != null || p.getExperience() >= cost ? refusal
                : "needs " + cost + " XP, has " + p.getExperience());
    }

    /** What the upgrade with this key does, or null for an unknown key. */
    public static String description(String key) {
        return DESCRIPTIONS.get(key);
    }

    /** What the ability with this id does, or null for an unknown one. */
    public static String description(int id) {
        for (PilotSkill s : PilotSkill.ABILITIES) {
            if (s.getId() == id) {
                return description(s.getKey());
            }
        }
        return null;
    }

    /** The best gunnery XP can buy: MaxGunneryUpgrades (2) levels better than the base. */
    public static int bestGunnery(int baseGunnery, Function<String, String> config) {
        return Math.max(0, baseGunnery - setting(config, "MaxGunneryUpgrades", 2));
    }

    /** The best piloting XP can buy: MaxPilotingUpgrades (2) levels better than the base. */
    public static int bestPiloting(int basePiloting, Function<String, String> config) {
        return Math.max(0, basePiloting - setting(config, "MaxPilotingUpgrades", 2));
    }

    /** The best gunnery and piloting together: MaxTotalUpgrades (3) levels better than the base. */
    public static int bestTotal(int baseGunnery, int basePiloting,
                                Function<String, String> config) {
        return Math.max(0, baseGunnery + basePiloting - setting(config, "MaxTotalUpgrades", 3));
    }

    private static int setting(Function<String, String> config, String key, int dflt) {
        return (int) PilotFlu.setting(config, key, dflt);
    }
}
