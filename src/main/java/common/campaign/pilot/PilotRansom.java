/*
 * Ransoms for captured pilots: a captive as the server lists it, read from its "|"-separated form.
 */
package common.campaign.pilot;

/**
 * Captured pilots that can be ransomed back.
 */
public final class PilotRansom {
    private PilotRansom() {
    }

    /**
     * One of the player's pilots held by another player:
     * CAPTIVE|id|name|captor|price|ticksLeft|gunnery|piloting|skills|unit.
     */
    public static final class Captive {
        /** The id the ransom command names. */
        public final int id;
        /** The pilot's name. */
        public final String name;
        /** Who holds the pilot. */
        public final String captor;
        /** The ransom. */
        public final int price;
        /** Ticks left to pay it. */
        public final int ticksLeft;
        /** The pilot's gunnery and piloting. */
        public final int gunnery;
        public final int piloting;
        /** The pilot's abilities, as text. */
        public final String skills;
        /** The unit the pilot was lost with. */
        public final String unit;

        /** Reads a CAPTIVE line's fields. */
        public Captive(String[] f) {
            id = Integer.parseInt(f[1].trim());
            name = f[2];
            captor = f[3];
            price = Integer.parseInt(f[4].trim());
            ticksLeft = Integer.parseInt(f[5].trim());
            gunnery = Integer.parseInt(f[6].trim());
            piloting = Integer.parseInt(f[7].trim());
            skills = f[8];
            unit = f[9];
        }
    }
}
