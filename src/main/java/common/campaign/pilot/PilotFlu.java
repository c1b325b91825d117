/*
 * Renown: how much a pilot multiplies the C-bills and influence (flu) a battle pays. The skill part
 * grows with each level of gunnery and piloting better than the faction's base and with each
 * ability level; the Infamy part grows with the pilot's Infamy level in the unit. The rates are
 * server settings with plain defaults.
 */
package common.campaign.pilot;

import common.campaign.pilot.skills.PilotSkill;

import java.util.function.Function;

/**
 * The Renown rules.
 */
public final class PilotFlu {
    private PilotFlu() {
    }

    /** Levels of gunnery and piloting better than the faction base (a worse skill counts 0). */
    public static int levelsAbove(int gunnery, int piloting, int baseGunnery, int basePiloting) {
        return Math.max(0, baseGunnery - gunnery) + Math.max(0, basePiloting - piloting);
    }

    /** The level an ability counts for: at least 1. */
    public static int abilityLevel(PilotSkill s) {
        return Math.max(1, s.getLevel());
    }

    /** The levels of all the pilot's abilities but Infamy. */
    public static int abilityLevels(Pilot p) {
        int levels = 0;
        for (PilotSkill s : p.getSkills().getPilotSkills()) {
            if (s.getId() != PilotSkill.INFAMY) {
                levels += abilityLevel(s);
            }
        }
        return levels;
    }

    /** The skill part: 1 plus RenownPerSkillLevel (0.05) for each level. */
    public static double skillPart(int levels, Function<String, String> config) {
        return 1 + levels * setting(config, "RenownPerSkillLevel", 0.05);
    }

    /** The Infamy part: 1 plus RenownPerInfamyLevel (0.10) for each Infamy level. */
    public static double infamyPart(int infamyLevel, Function<String, String> config) {
        return 1 + infamyLevel * setting(config, "RenownPerInfamyLevel", 0.10);
    }

    /** The flu the Infamy adds to a battle that pays flu: InfamyFluPerLevel (1) a level. */
    public static int infamyFlu(int infamyLevel, Function<String, String> config) {
        return infamyLevel * (int) setting(config, "InfamyFluPerLevel", 1);
    }

    /** The pilot's Renown: the skill part times the Infamy part in the unit (none: null key). */
    public static double multiplier(Pilot p, int baseGunnery, int basePiloting, String infamyKey,
                                    Function<String, String> config) {
        int levels = levelsAbove(p.getGunnery(), p.getPiloting(), baseGunnery, basePiloting)
                + abilityLevels(p);
        return skillPart(levels, config)
                * infamyPart(infamyKey == null ? 0 : p.getInfamy(infamyKey), config);
    }

    /** A number setting, or the default when it is missing or unreadable. */
    static double setting(Function<String, String> config, String key, double dflt) {
        String value = config.apply(key);
        try {
            return value == null ? dflt : Double.parseDouble(value.trim());
        } catch (NumberFormatException ex) {
            return dflt;
        }
    }
}
