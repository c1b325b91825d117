/*
 * A faction (house): its name and the gunnery and piloting skills its new pilots start with.
 */
package common;

/**
 * A faction with its new pilots' base skills.
 */
public final class House {
    private final String name;
    private final int baseGunner;
    private final int basePilot;

    /** A faction and its new pilots' gunnery and piloting. */
    public House(String name, int baseGunner, int basePilot) {
        this.name = name;
        this.baseGunner = baseGunner;
        this.basePilot = basePilot;
    }

    /** The faction's name. */
    public String getName() {
        return name;
    }

    /** The gunnery of the faction's new pilots. */
    public int getBaseGunner() {
        return baseGunner;
    }

    /** The piloting of the faction's new pilots. */
    public int getBasePilot() {
        return basePilot;
    }
}
