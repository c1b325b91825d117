/*
 * A pilot as the server sends it: name, gunnery and piloting, XP, kills, portrait, abilities,
 * Infamy per unit, awards and service record. Reads its own "|"-separated form and answers the
 * questions the Barracks asks of it.
 */
package common.campaign.pilot;

import common.campaign.pilot.skills.PilotSkill;
import common.campaign.pilot.skills.PilotSkills;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * A pilot of the player's.
 */
public final class Pilot {
    private final String name;
    private final int gunnery;
    private final int piloting;
    private final int experience;
    private final int kills;
    private final String portrait;
    private final PilotSkills skills;
    /** Infamy level per unit, by infamyKey. */
    private final Map<String, Integer> infamy = new LinkedHashMap<>();
    private final Awards awards;
    private final History history;

    /**
     * Reads the pilot from f[at] on:
     * name|gunnery|piloting|xp|kills|portrait|abilities|infamy|battlesWon|awards|history.
     */
    public Pilot(String[] f, int at) {
        name = f[at];
        gunnery = Integer.parseInt(f[at + 1].trim());
        piloting = Integer.parseInt(f[at + 2].trim());
        experience = Integer.parseInt(f[at + 3].trim());
        kills = Integer.parseInt(f[at + 4].trim());
        portrait = f[at + 5];
        skills = new PilotSkills(f[at + 6]);
        // "chassis model:level", comma-separated; the chassis and model may hold spaces.
        for (String unit : f[at + 7].split(",")) {
            if (!unit.isBlank()) {
                int colon = unit.lastIndexOf(':');
                infamy.put(unit.substring(0, colon).trim(),
                        Integer.parseInt(unit.substring(colon + 1).trim()));
            }
        }
        awards = new Awards(Integer.parseInt(f[at + 8].trim()), f[at + 9]);
        history = new History(f[at + 10]);
    }

    /** The key a unit's Infamy is kept under: its chassis and model. */
    public static String infamyKey(String chassis, String model) {
        return chassis + " " + model;
    }

    /** The pilot's name. */
    public String getName() {
        return name;
    }

    /** Gunnery skill; lower is better. */
    public int getGunnery() {
        return gunnery;
    }

    /** Piloting skill; lower is better. */
    public int getPiloting() {
        return piloting;
    }

    /** Unspent XP. */
    public int getExperience() {
        return experience;
    }

    /** Units the pilot has destroyed. */
    public int getKills() {
        return kills;
    }

    /** The portrait's path under data/images/, or "" for none. */
    public String getPortrait() {
        return portrait;
    }

    /** The abilities the pilot holds. */
    public PilotSkills getSkills() {
        return skills;
    }

    /** Infamy level per unit, in the server's order. */
    public Map<String, Integer> getInfamyLevels() {
        return infamy;
    }

    /** The Infamy level in the unit with this key, 0 when none. */
    public int getInfamy(String key) {
        return infamy.getOrDefault(key, 0);
    }

    /** The abilities other than Infamy, comma-separated: by key when short, else by name. */
    public String getSkillString(boolean shortNames) {
        StringJoiner sj = new StringJoiner(", ");
        for (PilotSkill s : skills.getPilotSkills()) {
            if (s.getId() != PilotSkill.INFAMY) {
                sj.add(shortNames ? s.getKey() : s.getName());
            }
        }
        return sj.toString();
    }

    /** Battles won and awards. */
    public Awards getAwards() {
        return awards;
    }

    /** The service record. */
    public History getHistory() {
        return history;
    }

    /**
     * Battles won and the awards the pilot was given.
     */
    public static final class Awards {
        private final int battlesWon;
        private final List<String> names = new ArrayList<>();

        Awards(int battlesWon, String names) {
            this.battlesWon = battlesWon;
            for (String n : names.split(",")) {
                if (!n.isBlank()) {
                    this.names.add(n.trim());
                }
            }
        }

        /** How many battles the pilot has won. */
        public int getBattlesWon() {
            return battlesWon;
        }

        /** The awards, comma-separated, or "" for none. */
        public String describe() {
            return String.join(", ", names);
        }
    }

    /**
     * The service record: "faction:text" entries separated by "~".
     */
    public static final class History {
        private final List<String[]> entries = new ArrayList<>();

        History(String record) {
            for (String e : record.split("~")) {
                if (!e.isBlank()) {
                    int colon = e.indexOf(':');
                    entries.add(new String[] {e.substring(0, colon).trim(),
                            e.substring(colon + 1).trim()});
                }
            }
        }

        /** The record's lines; an entry served under another faction than house names it. */
        public List<String> lines(String house) {
            List<String> lines = new ArrayList<>();
            for (String[] e : entries) {
                lines.add(e[0].equalsIgnoreCase(house) ? e[1] : e[1] + " (under " + e[0] + ")");
            }
            return lines;
        }
    }
}
