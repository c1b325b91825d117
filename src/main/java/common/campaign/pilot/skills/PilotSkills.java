/*
 * The abilities a pilot holds, in the order the server lists them.
 */
package common.campaign.pilot.skills;

import java.util.ArrayList;
import java.util.List;

/**
 * A pilot's abilities.
 */
public final class PilotSkills {
    private final List<PilotSkill> skills = new ArrayList<>();

    /** Reads comma-separated "id:level" abilities; an empty text holds none. */
    public PilotSkills(String abilities) {
        for (String a : abilities.split(",")) {
            if (!a.isBlank()) {
                skills.add(PilotSkill.parse(a));
            }
        }
    }

    /** The abilities, in order. */
    public List<PilotSkill> getPilotSkills() {
        return skills;
    }

    /** Whether the pilot holds the ability with this id. */
    public boolean has(int id) {
        return skills.stream().anyMatch(s -> s.getId() == id);
    }
}
