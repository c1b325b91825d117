/*
 * A pilot's special ability: its id, its key in upgrade commands, its name and the level the pilot
 * holds it at. Holds the table of the abilities the client knows and reads the "id:level" form.
 */
package common.campaign.pilot.skills;

import java.util.List;

/**
 * One ability a pilot holds, at a level.
 */
public final class PilotSkill {
    /** Infamy's id: a pilot holds it at a level per unit. */
    public static final int INFAMY = 25;

    /** The abilities this client knows, at level 0. */
    public static final List<PilotSkill> ABILITIES = List.of(
            new PilotSkill(1, "DM", "Dodge Maneuver", 0),
            new PilotSkill(2, "MS", "Melee Specialist", 0),
            new PilotSkill(3, "WS", "Weapon Specialist", 0),
            new PilotSkill(4, "TG", "Tactical Genius", 0),
            new PilotSkill(INFAMY, "INF", "Infamy", 0));

    private final int id;
    private final String key;
    private final String name;
    private final int level;

    private PilotSkill(int id, String key, String name, int level) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.level = level;
    }

    /** Reads an "id:level" ability; an id the table doesn't hold goes by its number. */
    public static PilotSkill parse(String idAndLevel) {
        String[] f = idAndLevel.split(":");
        int id = Integer.parseInt(f[0].trim());
        int level = Integer.parseInt(f[1].trim());
        for (PilotSkill s : ABILITIES) {
            if (s.id == id) {
                return new PilotSkill(id, s.key, s.name, level);
            }
        }
        return new PilotSkill(id, String.valueOf(id), "Ability " + id, level);
    }

    /** The ability's id. */
    public int getId() {
        return id;
    }

    /** The ability's key in upgrade commands, for example "WS". */
    public String getKey() {
        return key;
    }

    /** The ability's name. */
    public String getName() {
        return name;
    }

    /** The level the pilot holds it at. */
    public int getLevel() {
        return level;
    }
}
